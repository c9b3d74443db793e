// Part of the stand-in server (see LocalServer): the app's own /api/ routes.
package server

import com.sun.net.httpserver.HttpServer

object AppApi {
    fun install(s: HttpServer) {}
}
