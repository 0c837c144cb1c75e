/*
 * Implements many unrelated callback and interface roles in one class: the integer kind picks the
 * behaviour of several overridden methods, and each method casts delegate to the object its role
 * needs. The constructors set both fields. Some build the delegate for the platform level (camera
 * session and device wrappers, audio attributes), one picks it from a table of kinds, and the
 * header constructor then fills request headers. The heaviest path is the DASH manifest load (kind
 * 15): it compares the new manifest with the held one, may schedule a reload, stores it, then
 * resolves a clock offset before processing. Most methods cast delegate without checking, so
 * calling one that does not match how the object was built throws ClassCastException.
 */
package app.adapter

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.DynamicRangeProfiles
import android.media.AudioAttributes
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.util.Log
import android.view.View
import androidx.fragment.app.Q_2
import androidx.media.AudioAttributesImpl
import androidx.media.AudioAttributesImplApi21
import binder.ParcelCodec
import capture.CloseableResource
import capture.NodeTask
import channels.EventReceiver
import channels.ReplyHandler
import channels.StreamListener
import charsets.TextEncodings
import collect.EntryChecks
import concurrent.ResultCompleter
import crypto.EngineLookup
import crypto.ProviderPolicy
import cues.TextCue
import cues.TextCueBuilder
import dash.DashSource
import dash.IsoTimeParser
import dash.StaleManifestError
import dash.TimingCallback
import datasource.CleartextBlockedException
import datasource.DataSourceError
import dynamicrange.FallbackRanges
import dynamicrange.ProfilesRanges
import flows.Stream
import flows.StreamCollector
import flowsupport.CheckedCollector
import futures.FutureListener
import gmsapi.ApiHost
import gmsapi.ApiRequest
import gmsapi.CallbackStub
import gmsapi.RemoteClient
import gmsapi.RemoteService
import hls.HlsPeriod
import loading.LoadCallback
import loading.LoadTask
import loading.ParsingLoad
import loading.TaskLoader
import loading.UnexpectedLoadError
import manifests.DashDescription
import media.AudioSettings
import media.CapturePolicyCompat
import media.ParseFailure
import media.SpatializationCompat
import media.TrackSet
import mediautil.ByteParser
import mediautil.Diagnostics
import mediautil.Platform
import mediautil.Receiver
import notifications.SinkHolder
import parsers.MultiParser
import processing.OutputSurface
import quirks.CaptureQuirk
import quirks.DeviceQuirks
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.ListLayoutManager
import remote.ClientCall
import results.ResultCallback
import retry.ErrorAction
import rtsp.RtspHeaderSet
import rtsp.RtspPeriod
import source.ContinuingSource
import source.LoadInfo
import source.SourceCallback
import source.TrackGroupList
import subtitlecompat.LegacySubtitles
import subtitles.CueParser
import subtitles.ParseOptions
import subtitles.TimedCueList
import subtitles.TimedCues
import support.Checks
import support.Logs
import tasks.TaskSource
import webvtt.CueInfoBuilder
import webvtt.WebvttCueParsing
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.Security
import java.util.Collections
import java.util.Objects
import kotlin.coroutines.coroutineContext

/**
 * Shared adapter whose behaviour is selected by [kind]; [delegate] holds the object the selected role works on.
 */
class DelegatingAdapter(@JvmField var delegate: Any?, @JvmField var kind: Int) : FutureListener, TimedCues,
    ProviderPolicy, StreamListener, LoadCallback, CueParser, Stream, SourceCallback, ClientCall, BoundsCallback,
    ResultCallback, com.dexterous.flutterlocalnotifications.h_2 {

    /**
     * The api argument is not stored; only the request becomes the delegate, and later execute()
     * casts delegate back to ApiRequest.
     */
    constructor(api: ApiHost, request: ApiRequest) : this(request, 21)

    /**
     * Chooses the session wrapper by platform level at construction, so later calls do not branch
     * on the SDK again; below P the nullable handler is wrapped, while the P path passes null
     * instead.
     */
    constructor(session: CameraCaptureSession, handler: Handler?) : this(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SessionCompat28(session, null)
        } else {
            CameraCompatBase(session, HandlerWrapper(handler))
        },
        0
    )

    /**
     * Picks the newest device wrapper the running SDK supports, checked from P down to M. Only the
     * P branch rejects a null device up front through requireNonNull.
     */
    constructor(device: CameraDevice, handler: Handler?) : this(
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                DeviceCompat28(Objects.requireNonNull(device), null)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                DeviceCompat24(device, HandlerWrapper(handler))
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                DeviceCompat23(device, HandlerWrapper(handler))
            else ->
                CameraCompatBase(device, HandlerWrapper(handler))
        },
        1
    )

    /**
     * Copies content type, flags and usage from the settings into a platform AudioAttributes, then
     * adds capture policy on Q and later, and spatialization behaviour on S_V2 and later, before
     * building. The built attributes become the delegate, with kind 8.
     */
    constructor(audioAttributes: AudioSettings) : this(
        AudioAttributes.Builder()
            .setContentType(audioAttributes.contentType)
            .setFlags(audioAttributes.flags)
            .setUsage(audioAttributes.usage)
            .apply {
                val sdkInt = Platform.SDK_INT
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    CapturePolicyCompat.setAllowedCapturePolicy(this, AudioAttributes.ALLOW_CAPTURE_BY_ALL)
                }
                if (sdkInt >= Build.VERSION_CODES.S_V2) {
                    SpatializationCompat.setSpatializationBehavior(this, AudioAttributes.SPATIALIZATION_BEHAVIOR_AUTO)
                }
            }.build(),
        8
    )

    /**
     * The kind alone decides the delegate: 5 gets a fresh audio builder, 16 a byte parser, and 20
     * an access-ordered LinkedHashMap, so reads move entries to the end. Kind 22 stores null, and
     * any unlisted kind looks up the CaptureQuirk entry in the device registry, which may be null.
     */
    constructor(kind: Int) : this(
        when (kind) {
            5 -> AudioAttributes.Builder()
            16 -> ByteParser()
            20 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            22 -> null
            24 -> androidx.camera.core.impl.p_2(28)
            else -> DeviceQuirks.registry.get(CaptureQuirk::class.java) as CaptureQuirk?
        },
        kind
    )

    /**
     * Delegates to kind 24 so that addHeader finds its builder, then adds User-Agent and CSeq in
     * that order. The Session header is added only when a session is given.
     */
    constructor(sequence: Int, userAgent: String, session: String?) : this(24) {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", sequence.toString())
        if (session != null) {
            addHeader("Session", session)
        }
    }

    /**
     * Stores the suspend block as the delegate with kind 17. collectFlow later casts it back and
     * runs it.
     */
    constructor(block: suspend StreamCollector.() -> Unit) : this(block, 17)

    /**
     * Copies only the slice [offset, offset + length) before conversion, so offset + length must
     * not exceed data.size, or copyOfRange throws.
     */
    override fun decodeSubtitle(data: ByteArray, offset: Int, length: Int): TimedCues =
        LegacySubtitles.toSubtitle(this, data.copyOfRange(offset, offset + length), length)

    override val trackType: Int get() = 2

    override fun reset() = Unit

    /**
     * Logs first, then posts the error event only when the dispatcher has a handler; with a null
     * handler the event is logged but never delivered.
     */
    fun onAudioSinkError(e: Exception?) {
        Diagnostics.logError("MediaCodecAudioRenderer", "Audio sink error", e)
        val dispatcher = (delegate as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(EventTask(dispatcher, e, 4))
        }
    }

    /**
     * Kind 7 closes the held resource, and kind 11 fails the completer with the throwable. Every
     * other kind only logs, so the failure is not passed on.
     */
    override fun onError(th: Throwable?) = when (kind) {
        7 -> (delegate as CloseableResource).close()
        11 -> (delegate as ResultCompleter).setException(th)
        else -> Logs.error("SurfaceProcessorNode", "Downstream node failed to provide Surface.", th)
    }

    /**
     * Kind 11 completes the completer with the result. If setting it throws, that throwable is
     * stored as the failure instead, so the future still ends.
     */
    override fun onResult(obj: Any?) {
        when (kind) {
            7 -> Unit
            11 -> with(delegate as ResultCompleter) {
                try {
                    set(obj)
                } catch (t: Throwable) {
                    setException(t)
                }
            }
            else -> (obj as OutputSurface).let { surface ->
                val node = (delegate as NodeBinding).target
                // When the target node is already closed, the surface is closed here at once, so
                // it is not left open with no owner.
                if (node.closed.get()) {
                    surface.close()
                } else {
                    node.execute(
                        NodeTask(node, 18, surface),
                        SurfaceTask(surface, 10)
                    )
                }
            }
        }
    }

    /**
     * Every chunk release asks the HLS period's callback to continue loading the same period.
     */
    override fun onChunkRelease(source: ContinuingSource?) {
        val period = delegate as HlsPeriod
        period.callback.onContinueLoadingRequested(period)
    }

    /**
     * Only kind 15 reacts, by passing the cancelled manifest load to the DASH source; all other
     * kinds ignore cancellation.
     */
    override fun onLoadCanceled(
        loadable: LoadTask?,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        released: Boolean
    ) = when (kind) {
        15 -> (delegate as DashSource).onManifestLoadCanceled(loadable as ParsingLoad, elapsedRealtimeMs, loadDurationMs)
        else -> Unit
    }

    override fun onLoadCompleted(loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        when (kind) {
            15 -> {
                val manifestLoad = loadable as ParsingLoad
                val dashSource = delegate as DashSource
                val info = LoadInfo(loadDurationMs)
                Objects.requireNonNull(dashSource.errorPolicy)
                dashSource.events.loadCompleted(info, manifestLoad.type)
                val manifest = manifestLoad.result as DashDescription
                // Counts the held manifest's periods, or 0 when none is stored yet, so the first
                // load removes nothing.
                val oldPeriodCount = if (dashSource.manifest == null) 0 else dashSource.manifest!!.periods.size
                val newFirstPeriodStartMs: Long = manifest.getPeriod(0).startMs
                var removedPeriodCount = 0
                // Counts the leading old periods that start before the new manifest's first
                // period. Example: old starts 0, 10000, 20000 and new first start 10000 give
                // removedPeriodCount 1.
                while (removedPeriodCount < oldPeriodCount &&
                    dashSource.manifest!!.getPeriod(removedPeriodCount).startMs < newFirstPeriodStartMs
                ) {
                    removedPeriodCount++
                }
                if (manifest.dynamic) {
                    val needsReload: Boolean
                    // If more old periods remain than the new manifest has, the load is out of
                    // sync. Example: 3 old, 1 removed, and 1 new period gives 2 > 1, so a reload
                    // is needed.
                    if (oldPeriodCount - removedPeriodCount > manifest.periods.size) {
                        Diagnostics.logWarning("DashMediaSource", "Loaded out of sync manifest")
                        needsReload = true
                    } else {
                        val expiredUs = dashSource.expiredPublishTimeUs
                        // publishTimeMs is scaled by 1000 to compare in microseconds. The manifest
                        // is accepted when no expiry is recorded (the sentinel) or when it is
                        // newer, and acceptance resets the stale counter.
                        if (expiredUs == -9223372036854775807L || manifest.publishTimeMs * 1000L > expiredUs) {
                            dashSource.staleReloadAttempts = 0
                            needsReload = false
                        } else {
                            Diagnostics.logWarning(
                                "DashMediaSource",
                                "Loaded stale dynamic manifest: " + manifest.publishTimeMs + ", " +
                                    dashSource.expiredPublishTimeUs
                            )
                            needsReload = true
                        }
                    }
                    if (needsReload) {
                        // The post-increment compares the old count with the policy's minimum
                        // retry count, and the delay uses the new count. Counts 1, 3 and 7 give 0,
                        // 2000 and 5000 ms (6000 is capped). When retries run out, a
                        // StaleManifestError is stored and the manifest is dropped.
                        if (dashSource.staleReloadAttempts++ < dashSource.errorPolicy.minRetryCount(manifestLoad.type)) {
                            val retryDelayMs = Math.min((dashSource.staleReloadAttempts - 1) * 1000, 5000).toLong()
                            dashSource.handler.postDelayed(dashSource.refreshRunnable, retryDelayMs)
                            return
                        }
                        dashSource.fatalError = StaleManifestError()
                        return
                    }
                }
                dashSource.manifest = manifest
                // loadPending can stay true only for dynamic manifests; a static manifest always
                // clears it.
                dashSource.loadPending = manifest.dynamic and dashSource.loadPending
                dashSource.loadStartMs = elapsedRealtimeMs - loadDurationMs
                dashSource.loadEndMs = elapsedRealtimeMs
                // Advances the offset by the number of dropped leading periods, so the remaining
                // periods keep the ids they had before.
                dashSource.periodIdOffset += removedPeriodCount
                // The reference check (===) under the lock replaces manifestUri only if it has not
                // changed since this load started. The manifest's own location is preferred,
                // falling back to the data source's last URI.
                synchronized(dashSource.uriLock) {
                    if (manifestLoad.spec.uri === dashSource.manifestUri) {
                        val newLocation = dashSource.manifest!!.location
                        dashSource.manifestUri = if (newLocation == null)
                            manifestLoad.dataSource.lastUri
                        else
                            newLocation
                    }
                }
                val current = dashSource.manifest!!
                // The clock offset is resolved only once, for dynamic manifests. Static manifests,
                // or dynamic ones whose offset is already set, go straight to processManifest.
                if (current.dynamic && dashSource.clockOffsetMs == -9223372036854775807L) {
                    val utcTiming = current.utcTiming
                    if (utcTiming != null) {
                        val scheme = utcTiming.scheme
                        if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:direct:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:direct:2012")
                        ) {
                            try {
                                // For the direct schemes the timing value itself holds the time:
                                // the offset is that parsed time minus the load end time, and a
                                // parse failure goes to onTimingError.
                                dashSource.clockOffsetMs = Platform.parseXsDateTime(utcTiming.value) - dashSource.loadEndMs
                                dashSource.processManifest(true)
                            } catch (e: ParseFailure) {
                                dashSource.onTimingError(e)
                            }
                        } else if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2012")
                        ) {
                            // For the http-iso schemes, starts a separate load of the timing URL
                            // with an ISO time parser and TimingCallback, then reports that the
                            // load started. This branch does not call processManifest itself.
                            val timeParser = IsoTimeParser()
                            val timingLoad = ParsingLoad(
                                dashSource.dataSource, Uri.parse(utcTiming.value), 5, timeParser
                            )
                            val startTimeMs =
                                dashSource.loader.startLoading(
                                    timingLoad, TimingCallback(dashSource),
                                    1
                                )
                            dashSource.events.loadStarted(
                                LoadInfo(
                                    timingLoad.taskId, timingLoad.spec, startTimeMs
                                ), timingLoad.type,
                                -1, null,
                                0, null, -9223372036854775807L, -9223372036854775807L
                            )
                        } else if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2012")
                        ) {
                            // Same flow as the http-iso branch, but the response goes through
                            // MultiParser(7).
                            val timeParser = MultiParser(7)
                            val timingLoad = ParsingLoad(
                                dashSource.dataSource, Uri.parse(utcTiming.value), 5, timeParser
                            )
                            val startTimeMs =
                                dashSource.loader.startLoading(
                                    timingLoad, TimingCallback(dashSource),
                                    1
                                )
                            dashSource.events.loadStarted(
                                LoadInfo(
                                    timingLoad.taskId, timingLoad.spec,
                                    startTimeMs
                                ),
                                timingLoad.type, -1, null,
                                0, null, -9223372036854775807L, -9223372036854775807L
                            )
                        } else if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2012")
                        ) {
                            // The ntp schemes, and a missing utcTiming element, both fall back to
                            // loadNtpOffset. Unknown schemes fail through onTimingError.
                            dashSource.loadNtpOffset()
                        } else {
                            dashSource.onTimingError(IOException("Unsupported UTC timing scheme"))
                        }
                    } else {
                        dashSource.loadNtpOffset()
                    }
                } else {
                    dashSource.processManifest(true)
                }
            }
        }
    }

    /**
     * For kind 15, builds the retry decision, reports the load error with a flag that is true when
     * no retry follows, and returns the decision. Other kinds always return NO_RETRY.
     */
    override fun onLoadError(
        loadable: LoadTask?,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException?,
        errorCount: Int
    ): ErrorAction = when (kind) {
        15 -> {
            val manifestLoad = loadable as ParsingLoad
            val dashSource = delegate as DashSource
            val loadErrorInfo = LoadInfo(loadDurationMs)
            Objects.requireNonNull(dashSource.errorPolicy)
            // Parse failures, missing files, blocked cleartext and unexpected load errors never
            // retry; the sentinel delay marks this.
            val retryDelayMs = if (error !is ParseFailure && error !is FileNotFoundException
                && error !is CleartextBlockedException
                && error !is UnexpectedLoadError
            ) {
                // a data source error with reason 2008 anywhere in the cause chain is not retried
                var cause: Throwable? = error
                while (cause != null && !(cause is DataSourceError && cause.reason == DataSourceError.CODE)) {
                    cause = cause.cause
                }
                // With no blocking cause, the delay grows 1000 ms per earlier error up to 5000 ms.
                // errorCount 1, 3 and 10 give 0, 2000 and 5000.
                if (cause == null) Math.min((errorCount - 1) * 1000, 5000).toLong() else -9223372036854775807L
            } else -9223372036854775807L
            // The sentinel delay selects the fatal no-retry action; any real delay becomes a retry
            // after that many milliseconds.
            val loadErrorAction = if (retryDelayMs == -9223372036854775807L) {
                TaskLoader.NO_RETRY_FATAL
            } else {
                ErrorAction(0, retryDelayMs, false)
            }
            dashSource.events.loadError(
                loadErrorInfo, manifestLoad.type,
                error, !loadErrorAction.isRetry()
            )
            loadErrorAction
        }
        else -> {
            if (!(delegate as RtspPeriod).prepared) {
                val session = (delegate as RtspPeriod).session
            }
            TaskLoader.NO_RETRY
        }
    }

    /**
     * Clears the holder's sink, so nothing is delivered until setListener installs a new receiver.
     */
    override fun release(arguments: Any?) {
        (delegate as SinkHolder).sink = null
    }

    override fun setListener(arguments: Any?, listener: EventReceiver) {
        (delegate as SinkHolder).sink = listener
    }

    /**
     * Sends the boolean to the reply handler as a successful reply.
     */
    override fun q(result: Boolean) =
        (delegate as ReplyHandler).success(result)

    /**
     * Answers with an error because a permission request is already pending.
     */
    override fun s() {
        (delegate as ReplyHandler).error(
            "permissionRequestInProgress",
            "Another permission request is already in progress",
            null
        )
    }

    /**
     * Writes the parcel in a fixed order that the remote side must read back the same way:
     * interface token, callback binder, request, then a null binder. It then sends transaction
     * code 2.
     */
    override fun execute(client: Any?, completion: Any?) {
        val apiClient = client as RemoteClient
        val source = completion as TaskSource
        // The callback completes the caller's task source, which is how the asynchronous result
        // comes back.
        val callback = CallbackStub(source, 1)
        val service = apiClient.q() as RemoteService
        val request = delegate as ApiRequest
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.descriptor)
        ParcelCodec.writeBinder(parcel, callback)
        ParcelCodec.writeParcelable(parcel, request)
        parcel.writeStrongBinder(null)
        service.transact(parcel, 2)
    }

    /**
     * The block runs against a CheckedCollector bound to the caller's coroutine context. The
     * finally clause releases it even when the block throws or is cancelled.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collectFlow(collector: StreamCollector) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            (delegate as suspend StreamCollector.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * The cue list holds one event at time 0: any non-negative time returns the whole delegate
     * list, and negative times return an empty list.
     */
    override fun getCues(timeUs: Long): List<*> =
        if (timeUs >= 0) (delegate as List<*>) else Collections.emptyList<Any>()

    /**
     * Only index 0 is valid, since getEventTimeCount reports one event; any other index fails
     * checkArgument.
     */
    override fun getFirstSampleTimeUs(index: Int): Long {
        Diagnostics.checkArgument(index == 0)
        return 0
    }

    /**
     * Negative times map to event 0; times at or after 0 return -1, since no event lies later.
     */
    override fun getIndexFor(timeUs: Long): Int =
        if (timeUs < 0) 0 else -1

    override fun getEventTimeCount(): Int = 1

    /**
     * Each prepared wrapper calls this once, and only the call that brings pendingPrepareCount to
     * 0 builds the groups and reports the period prepared.
     */
    fun buildTrackGroups() {
        val mediaPeriod = delegate as HlsPeriod
        if (--mediaPeriod.pendingPrepareCount > 0) return
        // The first pass sizes the array and the second fills it in wrapper order. Example:
        // wrappers with 2 and 3 groups give 5 slots, 0–1 from the first and 2–4 from the second.
        var trackGroupCount = 0
        for (wrapper in mediaPeriod.wrappers) {
            wrapper.assertPrepared()
            trackGroupCount += wrapper.trackGroups.length
        }
        val trackGroups = arrayOfNulls<TrackSet>(trackGroupCount)
        var trackGroupIndex = 0
        for (wrapper in mediaPeriod.wrappers) {
            wrapper.assertPrepared()
            val groupCount = wrapper.trackGroups.length
            for (i in 0 until groupCount) {
                wrapper.assertPrepared()
                trackGroups[trackGroupIndex++] = wrapper.trackGroups.get(i)
            }
        }
        // The track groups are stored before onPrepared runs, so the callback can read them.
        mediaPeriod.trackGroups = TrackGroupList(trackGroups)
        mediaPeriod.callback.onPrepared(mediaPeriod)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onRequestPermissionsResult(result: Any?) {
        // Keys and values are read from the same map, so index i in both arrays refers to the same
        // permission.
        val grants = result as MutableMap<String, Boolean>
        val permissions = grants.keys.toTypedArray()
        // Example: {CAMERA=true, RECORD_AUDIO=false} gives [PERMISSION_GRANTED,
        // PERMISSION_DENIED].
        val permissionGrantResults = IntArray(grants.values.size) {
            if (grants.values.toTypedArray()[it]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        (delegate as Q_2).let { fragmentManager ->
            val request = fragmentManager.E.pollFirst()
            // Takes the oldest pending request; when none is queued, the result is logged and
            // dropped.
            if (request == null) {
                Log.w("FragmentManager", "No permissions were requested for $this")
                return
            }
            val who: String = request.S
            val targetFragment = fragmentManager.c.E(who)
            // A result for a fragment that can no longer be found is logged and dropped.
            if (targetFragment == null) {
                Log.w(
                    "FragmentManager",
                    "Permission request result delivered for unknown Fragment $who"
                )
                return
            }
            targetFragment.z(request.T, permissions, permissionGrantResults)
        }
    }

    /**
     * Trims the name and value, then maps the name through standardName before storing. The value
     * is appended to the list under that name, which is created on first use, so a repeated header
     * keeps every value in order.
     */
    fun addHeader(field: String, value: String) {
        val name = RtspHeaderSet.standardName(field.trim { it <= ' ' })
        val trimmedValue = value.trim { it <= ' ' }
        val builder = delegate as androidx.camera.core.impl.p_2
        EntryChecks.checkEntry(name, trimmedValue)
        val entries = builder.T
        var values = entries.get(name)
        if (values == null) {
            values = ArrayList()
            entries.put(name, values)
        }
        values.add(trimmedValue)
    }

    fun addAllHeaders(lines: List<*>) {
        for (i in 0 until lines.size) {
            val line = lines[i] as String
            // Splits at the first colon plus at most one whitespace. Example: "Session: ab:cd"
            // gives ["Session", "ab:cd"]; lines with no colon are skipped.
            val parts = line.split(Regex(":\\s?"), 2)
            if (parts.size == 2) {
                addHeader(parts[0], parts[1])
            }
        }
    }

    /**
     * Returns the layout manager's width minus its right padding.
     */
    override fun getScrollRange(): Int {
        return (delegate as ListLayoutManager).width - (delegate as ListLayoutManager).getPaddingRight()
    }

    /**
     * Builds the header set from this adapter's current state.
     */
    fun create(): RtspHeaderSet = RtspHeaderSet(this)

    /**
     * Measures from the outer edge of the decoration and the margin. Example: left 100, left inset
     * 4 and left margin 8 give 88.
     */
    override fun getChildLeft(view: View?): Int {
        val layoutParams = view!!.layoutParams as ItemLayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    /**
     * Mirror of getChildLeft: the right inset and right margin are added to the view's right edge.
     */
    override fun getChildRight(view: View?): Int {
        val layoutParams = view!!.layoutParams as ItemLayoutParams
        return view.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    override fun getChildAt(index: Int): View? {
        return (delegate as ListLayoutManager).getChildAt(index)
    }

    override fun getChildCount(): Int {
        return (delegate as ListLayoutManager).getPaddingLeft()
    }

    /**
     * Parses a run of top-level boxes from the sample and sends one TimedCueList with all cues to
     * output. The cue list carries the unset sentinel for both of its times.
     */
    override fun parseVttCues(
        samples: ByteArray?,
        offset: Int,
        length: Int,
        options: ParseOptions?,
        output: Receiver
    ) {
        (delegate as ByteParser).let { sampleData ->
            sampleData.reset(samples, offset + length)
            // The parser's limit is set to offset + length and its position to offset, so
            // bytesLeft covers only this sample.
            sampleData.setPosition(offset)
            val vttCues: MutableList<TextCue> = ArrayList()
            while (sampleData.bytesLeft() > 0) {
                // Each top-level box needs an 8-byte header: a 4-byte size, then a 4-byte type.
                Diagnostics.checkCondition("Incomplete Mp4Webvtt Top Level box header found.", sampleData.bytesLeft() >= 8)
                val cueBoxSize = sampleData.readInt()
                if (sampleData.readInt() == 1987343459) { // "vttc"
                    // The size includes the header. Example: cueBoxSize 36 leaves 28 bytes for
                    // child boxes.
                    var remainingBlockLength = cueBoxSize - 8
                    var text: CharSequence? = null
                    var builder: TextCueBuilder? = null
                    while (remainingBlockLength > 0) {
                        Diagnostics.checkCondition(
                            "Incomplete vtt cue box header found.",
                            remainingBlockLength >= 8
                        )
                        val boxSize = sampleData.readInt()
                        val boxType = sampleData.readInt()
                        // Child sizes also include their 8-byte header. Example: boxSize 20 gives
                        // a 12-byte payload, which is decoded as UTF-8 and skipped, and
                        // remainingBlockLength drops by 20.
                        val boxPayloadSize = boxSize - 8
                        val boxPayload = String(
                            sampleData.data, sampleData.position, boxPayloadSize, TextEncodings.UTF_8
                        )
                        sampleData.skipBytes(boxPayloadSize)
                        remainingBlockLength -= boxSize
                        if (boxType == 1937011815) { // "sttg"
                            builder = CueInfoBuilder().apply {
                                WebvttCueParsing.parseSettings(boxPayload, this)
                            }.build()
                        } else if (boxType == 1885436268) { // "payl"
                            text = WebvttCueParsing.parseText(
                                null, emptyList(), boxPayload.trim { it <= ' ' }
                            )
                        }
                    }
                    // A cue with no payload box still produces a cue with empty text.
                    if (text == null) {
                        text = ""
                    }
                    val cue: TextCue
                    // Settings from the settings box are kept when present; otherwise a default
                    // builder supplies the cue layout.
                    if (builder != null) {
                        builder.text = text
                        cue = builder.build()
                    } else {
                        val info = CueInfoBuilder()
                        info.text = text
                        cue = info.build().build()
                    }
                    vttCues.add(cue)
                } else {
                    // Boxes of other types are skipped whole, using their declared size minus the
                    // header already read.
                    sampleData.skipBytes(cueBoxSize - 8)
                }
            }
            output.accept(TimedCueList(vttCues, -9223372036854775807L, -9223372036854775807L))
        }
    }

    /**
     * Returns this, so calls can be chained before toAudioAttributesImpl.
     */
    fun setUsageValue(value: Int): DelegatingAdapter {
        // assistant usage is mapped to navigation guidance usage
        (delegate as AudioAttributes.Builder).setUsage(
            if (value == AudioAttributes.USAGE_ASSISTANT) AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE else value
        )
        return this
    }

    fun withUsage(value: Int): DelegatingAdapter {
        return setUsageValue(value)
    }

    /**
     * Each call builds new attributes from the builder's current state, so usage changes made
     * later do not affect earlier results.
     */
    fun toAudioAttributesImpl(): AudioAttributesImpl {
        return AudioAttributesImplApi21((delegate as AudioAttributes.Builder).build())
    }

    @Throws(GeneralSecurityException::class)
    override fun getProvider(algorithm: String?): Any? {
        // Providers are tried in this order; any that Security does not know are dropped by
        // mapNotNull before trying.
        val providers = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        var firstError: Exception? = null
        providers
            .toList().mapNotNull {
                Security.getProvider(it)
            }
            .forEach {
                try {
                    // This return leaves getProvider itself, because forEach is inline, so the
                    // first provider whose lookup succeeds wins.
                    return (delegate as EngineLookup).getInstance(algorithm, it)
                } catch (e: Exception) {
                    if (firstError == null) {
                        firstError = e
                    }
                }
            }
        // Reached only when every installed provider failed or none was installed. The first
        // failure is kept as the cause, and it is null when nothing was tried.
        throw GeneralSecurityException("No good Provider found.", firstError)
    }

    /**
     * The buffer, pixel stride and row stride all come from the same delegate image plane.
     */
    fun getBuffer(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    fun getPixelStride(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    fun getRowStride(): Int {
        return (delegate as Image.Plane).rowStride
    }

    /**
     * Only kind 26 gets a custom string, showing the delegate as the value.
     */
    override fun toString(): String {
        return when (kind) {
            26 -> "[Result: <Value: ${delegate as androidx.camera.core.impl.t_2?}>]"
            else -> super.toString()
        }
    }

    companion object {
        /**
         * Wraps the camera's dynamic range profiles (kind 2) on API 33 and later when the camera
         * reports them. In every other case it returns the shared FallbackRanges.INSTANCE.
         */
        @JvmStatic
        fun fromCharacteristics(characteristics: CharacteristicsCompat): DelegatingAdapter {
            val sdkInt = Build.VERSION.SDK_INT
            var ranges: DelegatingAdapter? = null
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                val profiles = characteristics.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES
                ) as DynamicRangeProfiles?
                if (profiles != null) {
                    Checks.checkState(
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        sdkInt >= Build.VERSION_CODES.TIRAMISU
                    )
                    ranges = DelegatingAdapter(ProfilesRanges(profiles), 2)
                }
            }
            return ranges ?: FallbackRanges.INSTANCE
        }
    }
}
