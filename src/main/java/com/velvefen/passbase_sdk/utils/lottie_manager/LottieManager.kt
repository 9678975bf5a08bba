package com.velvefen.passbase_sdk.utils.lottie_manager

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Theme
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

class LottieManager private constructor(val context: Context) : ILottieManager {

    private var animationColor = Color.TRANSPARENT

    companion object {
        const val KEY_COLOR = "c"
        const val KEY_COLOR_OBJECT = "k"
        const val KEY_DYNAMIC_COLOR = "s"
        const val KEY_FONT_COLOR = "fc"
        fun create(context: Context): LottieManager {
            return LottieManager(context)
        }
    }

    override fun setColor(color: Int?) {
        animationColor = color ?: Color.TRANSPARENT
    }

    override fun setScreenAnimation(item: LottieItem, view: LottieAnimationView) {
        // A null or 0 colour (Color.TRANSPARENT) means no tint, so the raw resource plays as is.
        // DARK does the same. Only WHITE recolours; any other theme leaves the view unchanged.
        if (globalTheme == Theme.DARK || animationColor == Color.TRANSPARENT) {
            view.setAnimation(item.resId)
        } else {
            if (globalTheme == Theme.WHITE) {
                // The asset is recoloured only while item.animationJSON is null. The result is
                // written into the item, so later views reuse it.
                if (item.animationJSON == null) {
                    customizeLottieAsset(item)
                }
                view.setAnimationFromJson(item.animationJSON.toString(), null)
            }
        }
    }

    override fun setDropdownAnimation(document: Document?, view: LottieAnimationView) {
        document?.id?.let {
            // Unlike setDocumentAnimation, national ID, driver's licence and passport map to their
            // dropdown variants here.
            val item: LottieItem? = when (it) {
                "COVID_VACCINATION_CARD" -> LottieItem.DOC_COVID_CARD
                "NATIONAL_ID_CARD" -> LottieItem.DROPDOWN_NATIONAL_ID
                "HEALTH_INSURANCE_CARD" -> LottieItem.DOC_HEALTH_INSURANCE_FRONT
                "HEALTH_INSURANCE_CARD_US" -> LottieItem.DOC_HEALTH_INSURANCE_FRONT
                "DRIVERS_LICENSE" -> LottieItem.DROPDOWN_DRIVER_LICENSE
                "PROOF_OF_ADDRESS" -> LottieItem.DOC_PROOF_OF_ADDRESS_FRONT
                "PASSPORT" -> LottieItem.DROPDOWN_PASSPORT
                else -> null
            }

            // An unknown or missing document id leaves the view with whatever animation it already
            // had.
            if (item == null) {
                return@let
            }

            if (globalTheme == Theme.DARK || animationColor == Color.TRANSPARENT) {
                view.setAnimation(item.resId)
            } else {
                if (globalTheme == Theme.WHITE) {
                    if (item.animationJSON == null) {
                        customizeLottieAsset(item)
                    }
                    view.setAnimationFromJson(item.animationJSON.toString(), null)
                }
            }
        }
    }

    override fun setDocumentAnimation(document: Document?, view: LottieAnimationView) {
        document?.id?.let {
            val item: LottieItem? = when (it) {
                "COVID_VACCINATION_CARD" -> LottieItem.DOC_COVID_CARD
                "NATIONAL_ID_CARD" -> LottieItem.DOC_NATIONAL_ID_FRONT
                "HEALTH_INSURANCE_CARD" -> LottieItem.DOC_HEALTH_INSURANCE_FRONT
                "HEALTH_INSURANCE_CARD_US" -> LottieItem.DOC_HEALTH_INSURANCE_FRONT
                "DRIVERS_LICENSE" -> LottieItem.DOC_DRIVER_LICENSE_FRONT
                "PROOF_OF_ADDRESS" -> LottieItem.DOC_PROOF_OF_ADDRESS_FRONT
                "PASSPORT" -> LottieItem.DOC_PASSPORT_FRONT
                else -> null
            }

            if (item == null) {
                return@let
            }

            if (globalTheme == Theme.DARK || animationColor == Color.TRANSPARENT) {
                view.setAnimation(item.resId)
            } else {
                if (globalTheme == Theme.WHITE) {
                    if (item.animationJSON == null) {
                        customizeLottieAsset(item)
                    }
                    view.setAnimationFromJson(item.animationJSON.toString(), null)
                }
            }
        }
    }

    /**
     * Prepares Lottie animation asset from raw resource and edits blue colors to alter them
     * according to theme
     * @param item [LottieItem] for Lottie animation JSON file
     */
    private fun customizeLottieAsset(item: LottieItem) {
        val startTime = System.currentTimeMillis()
        val json = getAnimationJson(item.resId)
        parseColors(json)
        item.setCustomizedAnimationJSON(json)
        val duration = System.currentTimeMillis() - startTime
        Log.d("LottieManager", "customizeLottieAsset() for ${item.name} duration = $duration ms")
    }

    /**
     * Reads JSON attribute for lottie
     * @param resId reference to raw file
     * @return [JSONObject] for whole animation
     */
    private fun getAnimationJson(resId: Int): JSONObject {
        val inputStream = context.resources.openRawResource(resId)
        var outputStream: ByteArrayOutputStream? = null
        try {
            // The buffer is sized from available(), and the whole resource is expected to arrive
            // in this one read.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            outputStream = ByteArrayOutputStream()
            outputStream.write(buffer)
            outputStream.close()
            inputStream.close()
        } catch (ex: IOException) {
            APILog().sendMessage(
                "LottieManager :: getAnimationJson() error while reading Lottie json asset -> ${ex.message}",
                APILog.APILogType.ERROR
            )
        }

        // If reading failed, outputStream may still be null, and its text must then parse as a
        // JSON object.
        return JSONObject(outputStream.toString())
    }

    /**
     * Recursive function for finding and changing colors
     * @param json [JSONObject] to look into
     */
    private fun parseColors(json: Any?) {
        Log.v("LottieManager", "parseColors()")
        when (json) {
            is JSONArray -> {
                if (json.length() > 0) {
                    for (i in 0 until json.length()) {
                        parseColors(json[i])
                    }
                }
            }
            is JSONObject -> {
                val colorObject = json
                // Values are replaced in place while iterating. Only the "fc" value is put back,
                // under the same key.
                for (key in colorObject.keys()) {
                    when (val value = colorObject[key]) {
                        is JSONObject -> {
                            // A "c" object is handed to changeColor and not walked further, so
                            // colours nested deeper inside it are not visited.
                            if (key == KEY_COLOR) { // find "c" key for lottie color and pass its value to changeColor()
                                changeColor(value)
                            } else {
                                parseColors(value)
                            }
                        }
                        is JSONArray -> {
                            if (key == KEY_FONT_COLOR) { // find "fc" key for lottie font color and pass its value to changeFontColor()
                                val newFc = changeFontColor(value)
                                colorObject.put(key, newFc)
                            } else {
                                parseColors(value)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * To change colors in Lottie, checks color object ("k") attribute of Lottie animation file.
     * Potentially changes just one color (static) or gets array of dynamic colors,
     * to go through it and change every dynamic color
     * @param json [JSONObject] to look into
     * @return altered [JSONObject]
     */
    private fun changeColor(json: JSONObject): JSONObject {
        if (json.has(KEY_COLOR_OBJECT)) { // check if json has object for key "k"
            val colorObject = json[KEY_COLOR_OBJECT]
            if (colorObject is JSONArray) {
                // Four numbers are one static RGBA colour. Any other non-empty array is treated as
                // keyframes, and entries that are not objects are skipped.
                if (colorObject.length() == 4) { // color should have 4 attributes (RGBA)
                    changeStaticColor(json)
                } else if (colorObject.length() > 0) { // this should be array of objects for dynamic colors
                    changeDynamicColor(json)
                }
            }
        }
        return json
    }

    /**
     * Check [changeColor] function for description.
     * @param json [JSONObject] for static color
     */
    private fun changeStaticColor(json: JSONObject) {
        // The "k" array is replaced only when its colour counts as blue. Other colours stay
        // untouched.
        val colorObject = json[KEY_COLOR_OBJECT] as JSONArray
        val color = FloatArray(colorObject.length())
        for (i in 0 until colorObject.length())
            color[i] = colorObject.getDouble(i).toFloat()
        Log.d("LottieManager", "color = $json isBlue = ${isColorShadeOfBlue(color)}")
        if (isColorShadeOfBlue(color)) {
            val newColor = alterLottieColor(color)
            json.remove(KEY_COLOR_OBJECT)
            json.put(KEY_COLOR_OBJECT, JSONArray(newColor))
        }
    }

    /**
     * Check [changeColor] function for description.
     * @param json [JSONObject] for dynamic color
     */
    private fun changeDynamicColor(json: JSONObject) {
        val dynamicColorObject = json[KEY_COLOR_OBJECT] as JSONArray
        for (i in 0 until dynamicColorObject.length()) {
            val colorObject = dynamicColorObject[i] // get dynamic color object from the array
            if (colorObject is JSONObject) {
                // check it exist color "s" attribute
                if (colorObject.has(KEY_DYNAMIC_COLOR)) {
                    // Only the keyframe start value "s" is recoloured. Other keys of the keyframe
                    // are left alone.
                    val colorObjectDynamic = colorObject[KEY_DYNAMIC_COLOR]
                    if (colorObjectDynamic is JSONArray) {
                        val color = FloatArray(colorObjectDynamic.length())
                        for (j in 0 until colorObjectDynamic.length())
                            color[j] =
                                colorObjectDynamic.getDouble(j).toFloat()
                        Log.d(
                            "LottieManager",
                            "dynamicColor = $colorObjectDynamic isBlue = ${
                                isColorShadeOfBlue(
                                    color
                                )
                            }"
                        )
                        // check if color is shade of blue, then change it
                        if (isColorShadeOfBlue(color)) {
                            val newColor = alterLottieColor(color)
                            colorObject.remove(KEY_DYNAMIC_COLOR)
                            colorObject.put(KEY_DYNAMIC_COLOR, JSONArray(newColor))
                        }
                    }
                }
            }
        }
    }

    /**
     * To change font color in Lottie, checks font object ("fc") attribute of Lottie animation file.
     * [json] [JSONArray] to look into
     * @return altered [JSONArray]
     */
    private fun changeFontColor(json: JSONArray): JSONArray {
        val color = FloatArray(json.length())
        for (i in 0 until json.length())
            color[i] = json.getDouble(i).toFloat()
        Log.d(
            "LottieManager",
            "fontColor = ${color.toList()} isBlue = ${isColorShadeOfBlue(color)}"
        )
        // check if color is shade of blue, then change it
        return if (isColorShadeOfBlue(color)) {
            val colorNew = JSONArray()
            val newColor = alterLottieColor(color)
            for (item in newColor)
                colorNew.put(item)
            colorNew
        } else json
    }

    /**
     * Checks if color is shade of blue by looking up RGB values
     * @param color [FloatArray] RGB array
     * @return [Boolean] [color] is blue or not
     */
    private fun isColorShadeOfBlue(color: FloatArray): Boolean {
        // The array needs at least three components. Blue must be strictly greater than both red
        // and green after scaling to 0–255. Example: [0.2, 0.4, 0.9] gives 51, 102, 230, so it is
        // blue. A grey like [0.5, 0.5, 0.5] is not.
        val blueVector = (color[2] * 255).roundToInt()
        return (color[0] * 255).roundToInt() < blueVector && (color[1] * 255).roundToInt() < blueVector
    }

    /**
     * Custom function to convert RGBA values to HSV, change it to hue color and then return back
     * HSV values and convert them into RGBA to colorize the color from Lottie file
     * @param lottieColor [FloatArray] of RGBA color from Lottie file which will be used for colorizing
     * @return [FloatArray] altered color
     */
    private fun alterLottieColor(lottieColor: FloatArray): FloatArray {
        val newLottieColor = FloatArray(lottieColor.size)
        // Alpha is copied only for 4-component colours. A 3-component font colour yields 3
        // components back.
        if (lottieColor.size == 4) { // set alpha value from Lottie
            newLottieColor[3] = lottieColor[3]
        }
        // Each channel is rounded to 0–255, and alpha is forced to 0xff because only RGB feeds the
        // HSV conversion.
        val originalRgb =
            (0xff shl 24) or
                    (((lottieColor[0] * 255.0f + 0.5f).toInt()) shl 16) or
                    (((lottieColor[1] * 255.0f + 0.5f).toInt()) shl 8) or
                    ((lottieColor[2] * 255.0f + 0.5f).toInt())
        val lottieHsv = FloatArray(3)
        Color.colorToHSV(originalRgb, lottieHsv)

        val customHsv = FloatArray(3)
        Color.RGBToHSV(
            Color.red(animationColor),
            Color.green(animationColor),
            Color.blue(animationColor),
            customHsv
        )
        // Only the hue comes from animationColor. The original saturation and value are kept, so
        // shading survives. Example: lottie blue [0, 0, 1] (hue 240, s 1, v 1) with animationColor
        // red (hue 0) becomes [1, 0, 0]. The alpha of animationColor is ignored.
        lottieHsv[0] = customHsv[0]
        val newRgbColor = Color.HSVToColor(lottieHsv)
        newLottieColor[0] = Color.red(newRgbColor) / 255.0f
        newLottieColor[1] = Color.green(newRgbColor) / 255.0f
        newLottieColor[2] = Color.blue(newRgbColor) / 255.0f

        return newLottieColor
    }
}
