package io.prinedex.mapbox.library

/**
 * Receives new routes and route events from the wayfinding engine.
 */
interface RouteCallback {

    /**
     * New route received from wayfinding engine
     */
    fun onRoute(route: Route)

    /**
     * Called when route event occurs for the specified route
     */
    fun routeEvent(
        eventType: RouteUpdateType, text: String, additionalText: String? = null,
        data: RouteUpdateData? = null
    )
}
