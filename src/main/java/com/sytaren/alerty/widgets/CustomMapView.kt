/*
 * Shows a Mapbox map with a location marker and accuracy circle, a dotted track decoded from an
 * encoded polyline, and a user icon turned by the device's compass heading. When the map is ready,
 * init waits three seconds, adds two named icon images to the style, stores the style in mapStyle
 * and then notifies listener. setMarker and showTrack check mapStyle before drawing. Locations
 * arrive through onChanged as an androidx Observer and rebuild the user icon, while
 * onSensorChanged keeps its rotation current once showUserLocation has registered the sensors. The
 * host must forward onStart and onStop, which also resume and stop the sensors and
 * proximiioMapbox.
 */
package com.sytaren.alerty.widgets

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.lifecycle.Observer
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source
import com.peldevo.library.maps.MapKitHelpers
import eu.alerty.enterprise.R
import io.prinedex.mapbox.library.ProximiioMapbox
import kotlin.math.cos

class CustomMapView : MapView, Observer<Location>, SensorEventListener {

    private var mapBoxMap: MapboxMap? = null
    var listener: CustomMapViewListener? = null
    private var mapSource: Source? = null
    private var circleLayer: CircleLayer? = null
    /**
     * Set only inside the delayed style callback in init, so a non-null value means both icon
     * images are on the style.
     */
    private var mapStyle: Style? = null
    private var symbolLayer: SymbolLayer? = null
    private var userSymbolLayer: SymbolLayer? = null
    private var userMapSource: Source? = null
    /**
     * Stays null until the first location that setMarker actually draws, which is how setMarker
     * picks zoom 18 for the first fix.
     */
    private var lastLocation: Location? = null
    private var proximiioMapbox = ProximiioMapbox.getInstance(context, "YOUR_PROXIMIIO_AUTH_TOKEN", null)

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var gravityValues: FloatArray? = null
    private var magneticValues: FloatArray? = null
    private var bearing = 0f
    /**
     * Remembers that showUserLocation was called, so onStart can register the sensors again after
     * onStop unregistered them.
     */
    private var sensorsRequested = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    init {
        getMapAsync { map ->
            mapBoxMap = map

            proximiioMapbox.onMapReady(map)
            val handler = Handler(Looper.getMainLooper())
            // The style work runs on the main looper three seconds after the map is ready, and
            // until then mapStyle stays null and listener is not told the map is ready.
            handler.postDelayed({
                map.getStyle {
                    it.addImage("home-symbol", BitmapFactory.decodeResource(resources, R.drawable.follow_me_icon_active))
                    it.addImage("user-symbol", BitmapFactory.decodeResource(resources, R.drawable.user_position_icon))
                    mapStyle = it
                    listener?.onMapReady(map)
                }
            }, 3000L)
        }
    }

    fun setMarker(location: Location, updateCamera: Boolean = false) {
        // A call before the style is stored returns without drawing or moving the camera, so the
        // location is not kept and the next call still counts as the first.
        if (mapStyle == null) return
        mapBoxMap?.getStyle {
            // Layers are removed before the source they read from, and the same ids are added
            // again below, so each call leaves one marker and one circle.
            if (circleLayer != null) {
                it.removeLayer("circles")
            }
            if (symbolLayer != null) {
                it.removeLayer("symbol-layer")
            }
            if (mapSource != null) {
                it.removeSource("source")
            }

            val feature: Feature = Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude))
            val featureList = arrayOf(feature)
            val featureCollection: FeatureCollection = FeatureCollection.fromFeatures(featureList)

            mapSource = GeoJsonSource("source", featureCollection)
            it.addSource(mapSource!!)
            symbolLayer = SymbolLayer("symbol-layer", "source")
            symbolLayer!!.setProperties(iconImage("home-symbol"), iconIgnorePlacement(true), iconSize(0.25f), iconAllowOverlap(true))

            it.addLayer(symbolLayer!!)

            // Radius in pixels at zoom 22, growing with accuracy and with distance from the
            // equator. For accuracy 5 at latitude 0 it is (5 + 10) / 0.072 ≈ 208.3. At latitude 60
            // the cosine is 0.5, so it doubles to ≈ 416.7.
            val mapPixel: Double = ((location.accuracy + 10) / 0.072) / cos(location.latitude * Math.PI / 180);

            // The radius is interpolated with base 2 between 2 pixels at zoom 12 and mapPixel at
            // zoom 22. Because this layer is added after the symbol layer, the circle is drawn
            // above the icon.
            circleLayer = CircleLayer("circles", "source").withProperties(
                circleRadius(Expression.interpolate(Expression.exponential(2f), Expression.zoom(), Expression.stop(12, 2f), Expression.stop(22, mapPixel))),
                circleStrokeColor(Expression.rgba(0, 131, 255, 0.2)),
                circleColor(Expression.rgba(0, 131, 255, 0.5))
            )
            it.addLayer(circleLayer!!)
        }

        mapBoxMap?.apply {
            // The first drawn fix centres the camera at zoom 18. Later fixes move it only when
            // updateCamera is true, and then keep the current zoom.
            if (lastLocation == null) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location), 18.0))
            } else if (updateCamera) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location), this.cameraPosition.zoom))
            }
            lastLocation = location
        }
    }

    fun showTrack(polyline: String, timeout: Int = 10) {
        if (mapStyle == null) {
            // While the style is not ready, the call retries once per second with timeout lowered
            // by one. With the default 10 it tries ten more times and then drops the track without
            // any signal.
            if (timeout > 0) {
                Handler().postDelayed({
                    showTrack(polyline, timeout - 1)
                }, 1000)
            }
            return
        }
        mapBoxMap?.getStyle {
            // The ids "line-source" and "linelayer" are fixed, so any earlier track is removed
            // before they are added again to the same style.
            it.removeLayer("linelayer")
            it.removeSource("line-source")
            it.addSource(GeoJsonSource("line-source", FeatureCollection.fromFeatures(
            arrayOf<Feature>(Feature.fromGeometry(
                LineString.fromLngLats(MapKitHelpers.decodePoints(polyline))
        )))))

            // A dash of 0.01 with round caps draws the track as a row of round dots spaced by the
            // gap value of 2.
            it.addLayer(LineLayer("linelayer", "line-source").withProperties(
                lineDasharray(arrayOf(0.01f, 2f)),
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
                lineWidth(5f),
                lineColor(Color.parseColor("#e55e5e"))
            ));
        }
    }

    private fun setUserMarker(location: Location) {
        // Rebuilds the user icon the same way setMarker rebuilds its marker, but under separate
        // ids so the two markers never remove each other, and applies the latest compass bearing.
        mapBoxMap?.getStyle {
            if (userSymbolLayer != null) {
                it.removeLayer("user-symbol-layer")
            }
            if (userMapSource != null) {
                it.removeSource("user-source")
            }
            val feature: Feature = Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude))
            val featureList = arrayOf(feature)
            val featureCollection: FeatureCollection = FeatureCollection.fromFeatures(featureList)

            userMapSource = GeoJsonSource("user-source", featureCollection)
            it.addSource(userMapSource!!)
            userSymbolLayer = SymbolLayer("user-symbol-layer", "user-source")
            userSymbolLayer!!.setProperties(
                iconImage("user-symbol"),
                iconIgnorePlacement(true),
                iconSize(0.25f),
                iconAllowOverlap(true),
                iconRotate(bearing - 45f)
            )
            it.addLayer(userSymbolLayer!!)
        }
    }

    override fun onStart() {
        super.onStart()
        proximiioMapbox.onStart()
        // Sensors are registered again only if showUserLocation was called earlier, since onStop
        // unregisters them.
        if (sensorsRequested) {
            showUserLocation()
        }
    }

    override fun onStop() {
        super.onStop()
        proximiioMapbox.onStop()
        sensorManager.unregisterListener(this)
    }

    interface CustomMapViewListener {
        fun onMapReady(mapBoxMap: MapboxMap)
    }

    override fun onChanged(location: Location) {
        // A fix at exactly latitude 0 and longitude 0 is treated as no position and ignored, so
        // the user icon stays where it was.
        if (location != null && (location.latitude != 0.0 || location.longitude != 0.0)) {
            setUserMarker(location)
        }
    }

    fun showUserLocation() {
        sensorsRequested = true
        // Unregistering first keeps repeated calls from registering this listener twice for the
        // same sensor.
        sensorManager.unregisterListener(this)
        val mag = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)
        if (!mag.isEmpty()) {
            val mSensor: Sensor = mag[0]
            // The last argument is the sampling period in microseconds, about one reading per
            // second. If either sensor is missing, its values stay null and the icon is never
            // rotated.
            sensorManager.registerListener(this, mSensor, 1000000)
        }

        val acc = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)
        if (!acc.isEmpty()) {
            val mSensor: Sensor = acc[0]
            sensorManager.registerListener(this, mSensor, 1000000)
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            gravityValues = event.values
        }
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values
        }

        // The heading is computed only once both an accelerometer and a magnetometer reading
        // exist. After that, every event from either sensor recomputes it from the latest pair.
        if (gravityValues != null && magneticValues != null) {
            val rotate = FloatArray(9)
            val orientation = FloatArray(3)
            SensorManager.getRotationMatrix(rotate, null, gravityValues, magneticValues)
            SensorManager.getOrientation(rotate, orientation)
            // The azimuth from getOrientation is in radians from -π to π, so this gives about -180
            // to 180 degrees. For example, 1.5708 becomes 90, and the icon is then rotated to 45.
            bearing = (orientation[0] * 180) / 3.14159f
            mapBoxMap?.getStyle {
                // The existing layer's rotation is changed in place without rebuilding the marker.
                // Before setUserMarker has run the lookup finds no layer, and nothing changes.
                val symbolLayer = it.getLayerAs<SymbolLayer>("user-symbol-layer")
                symbolLayer?.setProperties(iconRotate(bearing - 45f))
            }
        } else {
            // a gravity sensor reading can also stand in for the gravity values
            if(event.sensor.type == Sensor.TYPE_GRAVITY) {
                // Reached only while one of the two readings is still missing.
                gravityValues = event.values
            } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
