/*
 * Checks DocumentValidator.isUploadDocumentsValid against lists of scanned documents, each built
 * from a type and (file, flag) pages in the Robolectric app's files directory. It first sets the
 * accepted shapes: a passport with one false-flagged page and a licence with one true and one
 * false page. It then pairs a valid passport with each bad document, and finally checks through
 * ShadowLog that the failure is logged once.
 */
package com.velvefen.passbase_sdk.ui.documents

import android.util.Log
import com.velvefen.passbase_sdk.utils.document_validator.DocumentValidator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The upload's document check: known documents, each side once, every page on disk. */
@RunWith(RobolectricTestRunner::class)
class DocumentValidatorTest {

    @Test
    fun uploadNeedsKnownDocumentsWithEachSideOnceAndOnDisk() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val front = File(dir, "front.png").apply { writeText("f") }
        val back = File(dir, "back.png").apply { writeText("b") }
        // This file is never written, so it does not exist on disk. Each case using it keeps the
        // other pages valid, so the missing file alone makes the case fail.
        val missing = File(dir, "missing.png")
        val validator = DocumentValidator.create()
        val passport = scan("PASSPORT", front to false)

        assertFalse(validator.isUploadDocumentsValid(null))
        assertFalse(validator.isUploadDocumentsValid(listOf()))
        // The licence lists its true-flagged page first, so this pass shows that page order does
        // not matter.
        assertTrue(validator.isUploadDocumentsValid(listOf(passport, scan("DRIVERS_LICENSE", back to true, front to false))))
        // Each one follows a valid passport: every document is checked, not just the first.
        listOf(
            scan("VISA", front to false),
            scan("PASSPORT"),
            scan("PASSPORT", front to true),
            scan("PASSPORT", front to false, back to true),
            scan("PASSPORT", missing to false),
            scan("DRIVERS_LICENSE", front to false),
            scan("DRIVERS_LICENSE", front to false, back to false),
            scan("DRIVERS_LICENSE", front to true, back to true),
            scan("DRIVERS_LICENSE", front to false, back to true, back to true),
            scan("DRIVERS_LICENSE", missing to false, back to true),
            scan("DRIVERS_LICENSE", front to false, missing to true)
        ).forEach { assertFalse(it.toString(), validator.isUploadDocumentsValid(listOf(passport, it))) }

        // The first failure ends the check with one error log.
        ShadowLog.clear()
        // Both documents are bad. A single error naming VISA, the first one, shows that the bare
        // PASSPORT after it is never checked.
        assertFalse(validator.isUploadDocumentsValid(listOf(scan("VISA", front to false), scan("PASSPORT"))))
        val errors = ShadowLog.getLogsForTag("APILog").filter { it.type == Log.ERROR }
        assertEquals(1, errors.size)
        assertTrue(errors.single().msg.contains("VISA"))
    }
}
