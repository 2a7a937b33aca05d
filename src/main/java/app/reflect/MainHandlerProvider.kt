package app.reflect

import android.os.Handler

object MainHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler()
    }
}
