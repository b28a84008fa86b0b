/*
 * Decides which navigation texts are spoken through an Android TextToSpeech engine and queues them
 * with optional earcons. Route updates pass through onRouteUpdate, whose spokenNew, spokenSoon and
 * spokenImmediate flags, together with a per-node timestamp map, keep each stage of a step from
 * being announced twice. Decision, hazard, landmark and segment texts are stored by id so that
 * ttsRepeatLastInstruction can replay them. Nothing is heard until ttsEnable supplies an engine;
 * without one, and after ttsDisable, speakTts only logs. Calculating, recalculating and route-end
 * events clear the per-route state.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import io.prinedex.mapbox.R
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import kotlin.math.abs

/**
 * Time window, in milliseconds, during which a node already announced as immediate stays silent.
 */
private const val IMMEDIATE_SUPPRESS_TIME_MS = 20_000

class GuidanceTts(private val context: Context) {
    private var tts: TextToSpeech? = null

    /**
     * A change of node index clears the soon and immediate flags, so each new step can be
     * announced again.
     */
    private var lastNodeIndex: Int? = null
    /**
     * Remaining path length at the last spoken route update; reassurance distance is measured from
     * it.
     */
    private var lastReassuranceRemainingDistance: Double? = null
    private var lastUpdateInstructionText: String? = null
    private var spokenNew: Boolean = false
    private var spokenSoon: Boolean = false
    private var spokenImmediate: Boolean = false
    private var spokenHeadingCorrectionStart: Boolean = false
    private var startHeadingCorrectionText: String? = null
    /**
     * Null means the start heading correction has not been spoken on this route. Any value,
     * including the 0 written once the user is past node 1, blocks further start corrections.
     */
    private var startHeadingCorrectionTimestamp: Long? = null
    var decisionEnabled: Boolean = false
    private var passingLandmarkText: String? = null
    private var headingCorrectionEnabled: Boolean = false
    var landmarkEnabled: Boolean = false
    var segmentEnterEnabled: Boolean = false
    var segmentExitEnabled: Boolean = false
    var hazardEnabled: Boolean = false

    /**
     * Time of the engine's last finished utterance; used to keep alert earcons from following
     * speech too closely.
     */
    private var ttsFinishedSpeaking = 0L
    private val SOUND_FINISH = "finish.prinedex.io"
    private val SOUND_ALERT = "alert.prinedex.io"

    /**
     * Incremented for every queued utterance or earcon, giving ids guidance_1, guidance_2 and so
     * on.
     */
    private var lastInstructionIndex = 0
    private var speakMetadataKeys = listOf<Int>()
    private var reassuranceInstructionEnabled = false
    private var reassuranceInstructionDistance = 25.0
    private var playSounds = true
    /**
     * Milliseconds that must pass after speech ends before a gated alert earcon may play.
     */
    private var playSoundsTimeout = 1000
    private val spokenImmediateNodeToTimestampMap = HashMap<Int, Long>()
    /**
     * After a NEW announcement, SOON is spoken only for steps longer than this total distance.
     */
    private var soonUpdateThreshold: Double = 6.0
    /**
     * Milliseconds for which segment texts and the start heading correction remain eligible for
     * repeating.
     */
    private var repeatInstructionTimeout = 5000L

    var hazardMetadataKeys = listOf<Int>()
    var segmentMetadataKeys = listOf<Int>()
    var decisionMetadataKeys = listOf<Int>()
    var levelChangerMetadataKeys = listOf<Int>()
    var landmarkMetadataKeys = listOf<Int>()
    /**
     * Read by GuidanceTextGenerator when it builds the destination metadata text.
     */
    var destinationMetadataKeys = listOf<Int>()

    /**
     * The timestamp defaults to the moment of creation, which is what the segment pruning compares
     * against.
     */
    data class SegmentInstruction(val text: String, val timestamp: Long = System.currentTimeMillis())

    /**
     * Insertion order is kept, so repeats play in the order the items were entered.
     */
    private val decisionInstructionMap = LinkedHashMap<String, String>()
    private val hazardInstructionMap = LinkedHashMap<String, String>()
    private val landmarkInstructionMap = LinkedHashMap<String, String>()
    private val segmentInstructionMap = LinkedHashMap<String, SegmentInstruction>()

    fun ttsEnable(tts: TextToSpeech) {
        this.tts = tts
        // Earcons must be registered on the engine before speakTts can play them.
        setupSounds()
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
            }

            // Only completion is recorded; starts and errors are ignored.
            override fun onDone(utteranceId: String?) {
                ttsFinishedSpeaking = System.currentTimeMillis()
            }

            override fun onError(utteranceId: String?) {
            }
        })
    }

    fun ttsDisable() {
        tts?.stop()
        tts = null
    }

    fun ttsHeadingCorrectionEnabled(enabled: Boolean) {
        headingCorrectionEnabled = enabled
    }

    fun ttsMetadataKeys(vararg indexes: Int) {
        speakMetadataKeys = indexes.toList()
    }

    fun ttsReassuranceInstructionEnabled(enabled: Boolean) {
        reassuranceInstructionEnabled = enabled
    }

    fun ttsReassuranceInstructionDistance(distance: Double) {
        reassuranceInstructionDistance = distance
    }

    fun ttsSoonUpdateThreshold(threshold: Double) {
        this.soonUpdateThreshold = threshold
    }

    /**
     * Replays, in order: the last route text, segment texts from the last 5 s, active decisions,
     * hazards and landmarks when enabled, a recent start heading correction, and the stored
     * passing-landmark text.
     */
    fun ttsRepeatLastInstruction() {
        lastUpdateInstructionText?.let { speakTts(it) }

        removeOldSegmentInstructions()
        for (entry in segmentInstructionMap.entries) {
            speakTts(entry.value.text)
        }

        if (decisionEnabled) {
            for (entry in decisionInstructionMap.entries) {
                speakTts(entry.value)
            }
        }

        if (hazardEnabled) {
            for (entry in hazardInstructionMap.entries) {
                speakTts(entry.value)
            }
        }

        if (landmarkEnabled) {
            for (entry in landmarkInstructionMap.entries) {
                speakTts(entry.value)
            }
        }

        if (headingCorrectionEnabled) {
            if (startHeadingCorrectionText != null && startHeadingCorrectionTimestamp != null) {
                if (System.currentTimeMillis() - startHeadingCorrectionTimestamp!! < repeatInstructionTimeout) {
                    speakTts(startHeadingCorrectionText!!)
                }
            }
        }

        if (landmarkEnabled) {
            passingLandmarkText?.let { speakTts(it) }
        }
    }

    private fun shouldSpeakReassurance(data: RouteUpdateData): Boolean {
        // Never true before the first spoken update. With a last value of 100 and a current 70,
        // the difference is 30, which is above the default 25.
        if (reassuranceInstructionEnabled && lastReassuranceRemainingDistance != null) {
            val distanceDiff = abs(lastReassuranceRemainingDistance!! - data.pathLengthRemaining)
            return distanceDiff > reassuranceInstructionDistance
        }
        return false
    }

    fun onRouteUpdate(eventType: RouteUpdateType, text: String, additionalText: String? = null, data: RouteUpdateData? = null, isLevelChangeUpdate: Boolean = false, keepTts: Boolean = false) {
        // A null data also differs from any stored index, so events without data clear the soon
        // and immediate flags too.
        if (data?.nodeIndex != lastNodeIndex) {
            spokenSoon = false
            spokenImmediate = false
        }

        // Level-change updates bypass every suppression rule.
        val speak = if (isLevelChangeUpdate) {
            true
        } else {
            when (eventType) {
                RouteUpdateType.CALCULATING, RouteUpdateType.RECALCULATING -> {
                    // Reset runs while the decision is being made, so a recalculated route starts
                    // with clean flags.
                    reset()
                    true
                }
                RouteUpdateType.DIRECTION_NEW -> {
                    !spokenNew
                }
                RouteUpdateType.DIRECTION_UPDATE -> {
                    // only speak remaining distance if distance change is bigger than limit
                    shouldSpeakReassurance(data!!)
                }
                RouteUpdateType.DIRECTION_SOON -> {
                    // A step longer than the threshold gets both NEW and SOON; with the default
                    // 6.0, a step of total 4 that was already announced as NEW stays silent.
                    if (spokenSoon || spokenImmediate) {
                        false
                    } else if (spokenNew) {
                        data!!.stepDistanceTotal > soonUpdateThreshold
                    } else {
                        true
                    }
                }
                RouteUpdateType.DIRECTION_IMMEDIATE -> {
                    if (spokenImmediate) {
                        false
                    } else {
                        // The same node is not announced as IMMEDIATE again within 20 s
                        // (IMMEDIATE_SUPPRESS_TIME_MS), even after spokenImmediate was cleared by
                        // leaving and re-entering the node.
                        val spokenSameNodeRecently = spokenImmediateNodeToTimestampMap.containsKey(data!!.nodeIndex) &&
                                System.currentTimeMillis() - spokenImmediateNodeToTimestampMap[data.nodeIndex]!! <= IMMEDIATE_SUPPRESS_TIME_MS
                        !spokenSameNodeRecently
                    }
                }
                RouteUpdateType.ROUTE_NOT_FOUND,
                RouteUpdateType.FINISHED,
                RouteUpdateType.CANCELED,
                RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR -> {
                    true
                }
                else -> error("Unsupported event type \"$eventType'")
            }
        }

        // Stored even when not spoken, so a repeat always replays the newest text.
        lastUpdateInstructionText = if (additionalText != null) {
            "$text\n$additionalText"
        } else {
            text
        }

        if (speak) {
            // Flags are set before speaking; a later stage also marks the earlier stages as
            // spoken.
            when (eventType) {
                RouteUpdateType.CALCULATING, RouteUpdateType.RECALCULATING -> {
                    spokenNew = false
                }
                RouteUpdateType.DIRECTION_NEW -> {
                    spokenNew = true
                }
                RouteUpdateType.DIRECTION_SOON -> {
                    spokenNew = true
                    spokenSoon = true
                }
                RouteUpdateType.DIRECTION_IMMEDIATE -> {
                    spokenNew = true
                    spokenSoon = true
                    spokenImmediate = true
                    spokenImmediateNodeToTimestampMap[data!!.nodeIndex] = System.currentTimeMillis()
                }
                else -> {
                }
            }
            speakTts(lastUpdateInstructionText!!, eventType, keepTts)
            data?.let {
                // The reassurance baseline moves only when something is actually spoken.
                lastReassuranceRemainingDistance = it.pathLengthRemaining
            }
        }
        if (speak) {
            Log.d("GuidanceTts", "******************************")
            Log.d("GuidanceTts", "route node: ${data?.nodeIndex}")
            Log.d("GuidanceTts", "event: ${eventType}")
            Log.d("GuidanceTts", "route speak: $speak")
            Log.d("GuidanceTts", "route update texts: $text")
            Log.d("GuidanceTts", "route update texts: $additionalText")
        }
        lastNodeIndex = data?.nodeIndex

        data?.let {
            if (it.nodeIndex != 1) {
                // Writing 0 ends the window for the start heading correction: it is no longer
                // repeated and onStartHeadingCorrection stops speaking.
                this.startHeadingCorrectionTimestamp = 0
            }
        }

        // Route end clears state after the final text has already been queued.
        if (eventType.isRouteEnd()) {
            reset()
        }
    }

    fun onRouteReady(text: String) {
        speakTts(text)
    }

    fun onDecisionEntered(id: String, text: String) {
        if (!decisionEnabled) return
        // The last text for an id replaces any earlier one.
        decisionInstructionMap[id] = text
        speakTts(text)
    }

    fun onDecisionExited(id: String) {
        decisionInstructionMap.remove(id)
    }

    fun onHazardEntered(id: String, text: String) {
        if (!hazardEnabled) return
        hazardInstructionMap[id] = text
        speakTts(text)
    }

    fun onHazardExited(id: String) {
        hazardInstructionMap.remove(id)
    }

    fun onLandmarkEntered(id: String, text: String) {
        if (!landmarkEnabled) return
        landmarkInstructionMap[id] = text
        speakTts(text)
    }

    fun onLandmarkExited(id: String) {
        landmarkInstructionMap.remove(id)
    }

    fun onSegmentEntered(segmentId: String, text: String) {
        if (!segmentEnterEnabled) return
        // Old entries are pruned before the new one is stored, so the map holds only texts from
        // the last 5 s.
        speakTts(text)
        removeOldSegmentInstructions()
        segmentInstructionMap[segmentId] = SegmentInstruction(text)
    }

    fun onSegmentExited(segmentId: String, text: String) {
        if (!segmentExitEnabled) return
        speakTts(text)
        removeOldSegmentInstructions()
        // The exit text replaces the entry text stored under the same id.
        segmentInstructionMap[segmentId] = SegmentInstruction(text)
    }

    private fun removeOldSegmentInstructions() {
        val it = segmentInstructionMap.entries.iterator()
        val now = System.currentTimeMillis()
        while (it.hasNext()) {
            if (now - it.next().value.timestamp > repeatInstructionTimeout) {
                it.remove()
            }
        }
    }

    fun onLevelChanger(text: String) {
        speakTts(text)
    }

    /**
     * Stored only for repeats; nothing is spoken here.
     */
    fun passingLandmarkText(text: String?) {
        if (!landmarkEnabled) return
        passingLandmarkText = text
    }

    fun enteredLandmark(text: String) {
        if (!landmarkEnabled) return
        speakTts(text)
    }

    fun onStartHeadingCorrection(text: String) {
        if (!headingCorrectionEnabled) return
        // The text is always kept current for repeats, but it is spoken only while the timestamp
        // is still null.
        startHeadingCorrectionText = text
        if (startHeadingCorrectionTimestamp != null) return
        startHeadingCorrectionTimestamp = System.currentTimeMillis()
        speakTts(text)
    }

    fun onHeadingCorrection(text: String, force: Boolean = false) {
        if (!headingCorrectionEnabled) return
        speakTts(text)
    }

    /**
     * Landmark and segment maps, the passing-landmark text and the last route text survive a
     * reset.
     */
    private fun reset() {
        lastNodeIndex = null
        spokenNew = false
        spokenSoon = false
        spokenImmediate = false
        spokenHeadingCorrectionStart = false
        decisionInstructionMap.clear()
        hazardInstructionMap.clear()
        startHeadingCorrectionTimestamp = null
        spokenImmediateNodeToTimestampMap.clear()
    }

    private fun speakTts(text: String, updateType: RouteUpdateType? = null, keepTts: Boolean = false) {
        Log.d("GUIDANCE_LOGS", "${updateType}\n${text}")
        tts ?: return
        // The queue mode chosen here applies to the alert earcon only; the text itself is always
        // queued with QUEUE_ADD.
        val queueMode = when (updateType) {
            RouteUpdateType.CALCULATING -> TextToSpeech.QUEUE_FLUSH
            RouteUpdateType.RECALCULATING -> TextToSpeech.QUEUE_FLUSH
            RouteUpdateType.ROUTE_NOT_FOUND -> TextToSpeech.QUEUE_FLUSH
            RouteUpdateType.CANCELED -> TextToSpeech.QUEUE_FLUSH
            else -> TextToSpeech.QUEUE_ADD
        }

        // Finished gets the finish earcon. When the mode differs from the keepTts mode (for
        // example ADD while keepTts is false), the alert plays only if the engine is idle and 1000
        // ms have passed since speech ended. Otherwise it always plays, and with FLUSH it clears
        // the queue first.
        if (playSounds) {
            if (updateType == RouteUpdateType.FINISHED) {
                playFinishEarcon()
            } else if (queueMode != (if (keepTts) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH)) {
                if (!tts!!.isSpeaking && ttsFinishedSpeaking + playSoundsTimeout < System.currentTimeMillis()) {
                    playAlertEarcon(queueMode)
                }
            } else {
                playAlertEarcon(queueMode)
            }
        }

        val utteranceId = getUtteranceId(++lastInstructionIndex)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only an immediate instruction that fails to queue is retried, flushing the queue
            // unless keepTts is set.
            if (tts!!.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) != TextToSpeech.SUCCESS) {
                if (updateType == RouteUpdateType.DIRECTION_IMMEDIATE) {
                    Log.e("GuidanceTts", "utterance was not queued successfuly")
                    tts!!.speak(text, if (keepTts) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH, null, getUtteranceId(++lastInstructionIndex))
                }
            }
        } else {
            // Before Lollipop the utterance id goes in the parameter map instead.
            if (tts!!.speak(text, TextToSpeech.QUEUE_ADD, hashMapOf(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID to utteranceId)) != TextToSpeech.SUCCESS) {
                if (updateType == RouteUpdateType.DIRECTION_IMMEDIATE) {
                    Log.e("GuidanceTts", "utterance was not queued successfuly")
                    tts!!.speak(text, if (keepTts) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH, hashMapOf(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID to getUtteranceId(++lastInstructionIndex)))
                }
            }
        }

    }

    private fun getUtteranceId(id: Int): String {
        return "guidance_$id"
    }

    private fun setupSounds() {
        tts?.let {
            // Both earcons come from raw resources of the app package and are registered under the
            // constant keys.
            it.addEarcon(SOUND_ALERT, context.packageName, R.raw.proximiio_guidance_alert_general)
            it.addEarcon(SOUND_FINISH, context.packageName, R.raw.proximiio_guidance_alert_journey_end)
        }
    }

    private fun playFinishEarcon() {
        val utteranceId = getUtteranceId(++lastInstructionIndex)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The finish earcon is queued behind anything already speaking.
            tts!!.playEarcon(SOUND_FINISH, TextToSpeech.QUEUE_ADD, null, utteranceId)
        } else {
            tts!!.playEarcon(SOUND_FINISH, TextToSpeech.QUEUE_ADD, hashMapOf(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID to utteranceId))
        }
    }

    private fun playAlertEarcon(queueMode: Int) {
        val utteranceId = getUtteranceId(++lastInstructionIndex)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts!!.playEarcon(SOUND_ALERT, queueMode, null, utteranceId)
        } else {
            tts!!.playEarcon(SOUND_ALERT, queueMode, hashMapOf(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID to utteranceId))
        }
    }
}
