/*
 * Builds a 640 by 400 picture of a light card on a dark grey ground, crossed by black vertical
 * bars, and submits it through EnterpriseService.submitDocument. The listener completes the
 * returned future with the response, or completes it exceptionally with an AssertionError carrying
 * the error message, so a later get() rethrows that failure.
 */
package com.wellenix.mjcs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.OnDocumentSubmittedListener
import com.renvovo.idscan.bento.enterprice.RequestDocumentSend
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import java.util.concurrent.CompletableFuture

/** Test helper: uploads a light card with dark bars of text, which the server stand-in grades Good; the answer comes in the future. */
fun submitCard(service: EnterpriseService): CompletableFuture<ResponseUpload> {
    val document = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
    Canvas(document).apply {
        drawColor(Color.rgb(60, 60, 60))
        val paint = Paint().apply { color = Color.rgb(200, 200, 190) }
        drawRect(64f, 40f, 576f, 360f, paint)
        paint.color = Color.BLACK
        var x = 96f
        // Bars are 4 px wide and start every 12 px, at x = 96, 108 and so on up to 540, which
        // gives 38 bars.
        while (x < 544f) { drawRect(x, 120f, x + 4, 280f, paint); x += 12 }
    }
    val answer = CompletableFuture<ResponseUpload>()
    service.submitDocument(RequestDocumentSend().setDocumentImage(document), object : OnDocumentSubmittedListener {
        override fun onDocumentUploadedResponse(response: ResponseUpload?) { answer.complete(response) }
        override fun onError(errorCode: Int, message: String) { answer.completeExceptionally(AssertionError(message)) }
    })
    return answer
}
