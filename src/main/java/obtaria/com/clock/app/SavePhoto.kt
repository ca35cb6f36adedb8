/*
 * Uploads a base64-encoded image for the given target type and id, always under the name
 * photo.jpg, and shows the server's reply message whether or not the upload succeeded.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

internal suspend fun savePhoto(
    api: ClockApi,
    token: String,
    targetType: String,
    targetId: Int,
    encoded: String,
    message: MutableState<String>
) {
    val result = api.post(
        mapOf(
            "action" to "save_photo",
            "token" to token,
            "target_type" to targetType,
            "target_id" to targetId,
            "photo_base64" to encoded,
            "name" to "photo.jpg"
        )
    )
    writePhotoMessage(message, result.message)
}
