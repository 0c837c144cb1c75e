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

    constructor(delegate: ApiHost, legacyDelegate: ApiRequest) : this(legacyDelegate, 21)

    constructor(session: CameraCaptureSession, handler: Handler?) : this(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SessionCompat28(session, null)
        } else {
            CameraCompatBase(session, HandlerWrapper(handler))
        },
        0
    )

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

    constructor(sequence: Int, userAgent: String, session: String?) : this(24) {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", sequence.toString())
        if (session != null) {
            addHeader("Session", session)
        }
    }

    constructor(block: suspend StreamCollector.() -> Unit) : this(block, 17)

    override fun decodeSubtitle(data: ByteArray, offset: Int, length: Int): TimedCues =
        LegacySubtitles.toSubtitle(this, data.copyOfRange(offset, offset + length), length)

    override val trackType: Int get() = 2

    override fun reset() = Unit

    fun onAudioSinkError(e: Exception?) {
        Diagnostics.logError("MediaCodecAudioRenderer", "Audio sink error", e)
        val dispatcher = (delegate as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(EventTask(dispatcher, e, 4))
        }
    }

    override fun onError(th: Throwable?) = when (kind) {
        7 -> (delegate as CloseableResource).close()
        11 -> (delegate as ResultCompleter).setException(th)
        else -> Logs.error("SurfaceProcessorNode", "Downstream node failed to provide Surface.", th)
    }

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
            else -> (obj as OutputSurface).let { cameraImage ->
                val session = (delegate as NodeBinding).target
                if (session.closed.get()) {
                    cameraImage.close()
                } else {
                    session.execute(
                        NodeTask(session, 18, cameraImage),
                        SurfaceTask(cameraImage, 10)
                    )
                }
            }
        }
    }

    override fun onChunkRelease(releaseHelper: ContinuingSource?) {
        val driver = delegate as HlsPeriod
        driver.callback.onContinueLoadingRequested(driver)
    }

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
                val loadEventInfo = loadable as ParsingLoad
                val player = delegate as DashSource
                val info = LoadInfo(loadDurationMs)
                Objects.requireNonNull(player.errorPolicy)
                player.events.loadCompleted(info, loadEventInfo.type)
                val manifest = loadEventInfo.result as DashDescription
                val periodIndex = if (player.manifest == null) 0 else player.manifest!!.periods.size
                val firstPeriodId: Long = manifest.getPeriod(0).startMs
                var i = 0
                while (i < periodIndex && player.manifest!!.getPeriod(i).startMs < firstPeriodId) {
                    i++
                }
                if (manifest.dynamic) {
                    val needsReload: Boolean
                    if (periodIndex - i > manifest.periods.size) {
                        Diagnostics.logWarning("DashMediaSource", "Loaded out of sync manifest")
                        needsReload = true
                    } else {
                        val expiredUs = player.expiredPublishTimeUs
                        if (expiredUs == -9223372036854775807L || manifest.publishTimeMs * 1000L > expiredUs) {
                            player.staleReloadAttempts = 0
                            needsReload = false
                        } else {
                            Diagnostics.logWarning(
                                "DashMediaSource",
                                "Loaded stale dynamic manifest: " + manifest.publishTimeMs + ", " + player.expiredPublishTimeUs
                            )
                            needsReload = true
                        }
                    }
                    if (needsReload) {
                        if (player.staleReloadAttempts++ < player.errorPolicy.minRetryCount(loadEventInfo.type)) {
                            val retryDelayMs = Math.min((player.staleReloadAttempts - 1) * 1000, 5000).toLong()
                            player.handler.postDelayed(player.refreshRunnable, retryDelayMs)
                            return
                        }
                        player.fatalError = StaleManifestError()
                        return
                    }
                }
                player.manifest = manifest
                player.loadPending = manifest.dynamic and player.loadPending
                player.loadStartMs = elapsedRealtimeMs - loadDurationMs
                player.loadEndMs = elapsedRealtimeMs
                player.periodIdOffset += i
                synchronized(player.uriLock) {
                    if (loadEventInfo.spec.uri === player.manifestUri) {
                        val newLocation = player.manifest!!.location
                        player.manifestUri = if (newLocation == null)
                            loadEventInfo.dataSource.lastUri
                        else
                            newLocation
                    }
                }
                val current = player.manifest!!
                if (current.dynamic && player.clockOffsetMs == -9223372036854775807L) {
                    val utcTiming = current.utcTiming
                    if (utcTiming != null) {
                        val scheme = utcTiming.scheme
                        if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:direct:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:direct:2012")
                        ) {
                            try {
                                player.clockOffsetMs = Platform.parseXsDateTime(utcTiming.value) - player.loadEndMs
                                player.processManifest(true)
                            } catch (e: ParseFailure) {
                                player.onTimingError(e)
                            }
                        } else if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2012")
                        ) {
                            val httpHandler = IsoTimeParser()
                            val dataSpec = ParsingLoad(
                                player.dataSource, Uri.parse(utcTiming.value), 5, httpHandler
                            )
                            val eventTimeMs =
                                player.loader.startLoading(
                                    dataSpec, TimingCallback(player),
                                    1
                                )
                            player.events.loadStarted(
                                LoadInfo(
                                    dataSpec.taskId, dataSpec.spec, eventTimeMs
                                ), dataSpec.type,
                                -1, null,
                                0, null, -9223372036854775807L, -9223372036854775807L
                            )
                        } else if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2012")
                        ) {
                            val target = MultiParser(7)
                            val dataSpec = ParsingLoad(
                                player.dataSource, Uri.parse(utcTiming.value), 5, target
                            )
                            val eventTimeMs2 =
                                player.loader.startLoading(
                                    dataSpec, TimingCallback(player),
                                    1
                                )
                            player.events.loadStarted(
                                LoadInfo(
                                    dataSpec.taskId, dataSpec.spec,
                                    eventTimeMs2
                                ),
                                dataSpec.type, -1, null,
                                0, null, -9223372036854775807L, -9223372036854775807L
                            )
                        } else if (Platform.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2014") ||
                            Platform.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2012")
                        ) {
                            player.loadNtpOffset()
                        } else {
                            player.onTimingError(IOException("Unsupported UTC timing scheme"))
                        }
                    } else {
                        player.loadNtpOffset()
                    }
                } else {
                    player.processManifest(true)
                }
            }
        }
    }

    override fun onLoadError(
        loadable: LoadTask?,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException?,
        errorCount: Int
    ): ErrorAction = when (kind) {
        15 -> {
            val loadEventInfo = loadable as ParsingLoad
            val player = delegate as DashSource
            val loadErrorInfo = LoadInfo(loadDurationMs)
            Objects.requireNonNull(player.errorPolicy)
            val retryDelayMs = if (error !is ParseFailure && error !is FileNotFoundException
                && error !is CleartextBlockedException
                && error !is UnexpectedLoadError
            ) {
                // a data source error with reason 2008 anywhere in the cause chain is not retried
                var cause: Throwable? = error
                while (cause != null && !(cause is DataSourceError && cause.reason == DataSourceError.CODE)) {
                    cause = cause.cause
                }
                if (cause == null) Math.min((errorCount - 1) * 1000, 5000).toLong() else -9223372036854775807L
            } else -9223372036854775807L
            val loadErrorAction = if (retryDelayMs == -9223372036854775807L) {
                TaskLoader.NO_RETRY_FATAL
            } else {
                ErrorAction(0, retryDelayMs, false)
            }
            player.events.loadError(
                loadErrorInfo, loadEventInfo.type,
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

    override fun release(realObject: Any?) {
        (delegate as SinkHolder).sink = null
    }

    override fun setListener(op: Any?, listener: EventReceiver) {
        (delegate as SinkHolder).sink = listener
    }

    override fun q(result: Boolean) =
        (delegate as ReplyHandler).success(result)

    override fun s() {
        (delegate as ReplyHandler).error(
            "permissionRequestInProgress",
            "Another permission request is already in progress",
            null
        )
    }

    override fun execute(client: Any?, completion: Any?) {
        val apiClient = client as RemoteClient
        val source = completion as TaskSource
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

    @Suppress("UNCHECKED_CAST")
    override suspend fun collectFlow(collector: StreamCollector) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            (delegate as suspend StreamCollector.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    override fun getCues(timeUs: Long): List<*> =
        if (timeUs >= 0) (delegate as List<*>) else Collections.emptyList<Any>()

    override fun getFirstSampleTimeUs(trackIndex: Int): Long {
        Diagnostics.checkArgument(trackIndex == 0)
        return 0
    }

    override fun getIndexFor(timeTaskId: Long): Int =
        if (timeTaskId < 0) 0 else -1

    override fun getEventTimeCount(): Int = 1

    fun buildTrackGroups() {
        val mediaPeriod = delegate as HlsPeriod
        if (--mediaPeriod.pendingPrepareCount > 0) return
        var samplesPerChunk = 0
        for (wrapper in mediaPeriod.wrappers) {
            wrapper.assertPrepared()
            samplesPerChunk += wrapper.trackGroups.length
        }
        val trackGroupArr = arrayOfNulls<TrackSet>(samplesPerChunk)
        var trackCount = 0
        for (mediaPeriod2 in mediaPeriod.wrappers) {
            mediaPeriod2.assertPrepared()
            val groupCount = mediaPeriod2.trackGroups.length
            for (i in 0 until groupCount) {
                mediaPeriod2.assertPrepared()
                trackGroupArr[trackCount++] = mediaPeriod2.trackGroups.get(i)
            }
        }
        mediaPeriod.trackGroups = TrackGroupList(trackGroupArr)
        mediaPeriod.callback.onPrepared(mediaPeriod)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onRequestPermissionsResult(result: Any?) {
        val result = result as MutableMap<String, Boolean>
        val permissionsIds = result.keys.toTypedArray()
        val permissionGrantResults = IntArray(result.values.size) {
            if (result.values.toTypedArray()[it]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        (delegate as Q_2).let { self ->
            val resultInfo = self.E.pollFirst()
            if (resultInfo == null) {
                Log.w("FragmentManager", "No permissions were requested for $this")
                return
            }
            val who: String = resultInfo.S
            val targetFragment = self.c.E(who)
            if (targetFragment == null) {
                Log.w(
                    "FragmentManager",
                    "Permission request result delivered for unknown Fragment $who"
                )
                return
            }
            targetFragment.z(resultInfo.T, permissionsIds, permissionGrantResults)
        }
    }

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
            val parts = line.split(Regex(":\\s?"), 2)
            if (parts.size == 2) {
                addHeader(parts[0], parts[1])
            }
        }
    }

    override fun getScrollRange(): Int {
        return (delegate as ListLayoutManager).width - (delegate as ListLayoutManager).getPaddingRight()
    }

    fun create(): RtspHeaderSet = RtspHeaderSet(this)

    override fun getChildLeft(view: View?): Int {
        val layoutParams = view!!.layoutParams as ItemLayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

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

    override fun parseVttCues(
        samples: ByteArray?,
        offset: Int,
        length: Int,
        options: ParseOptions?,
        output: Receiver
    ) {
        (delegate as ByteParser).let { payload ->
            payload.reset(samples, offset + length)
            payload.setPosition(offset)
            val vttCues: MutableList<TextCue> = ArrayList()
            while (payload.bytesLeft() > 0) {
                Diagnostics.checkCondition("Incomplete Mp4Webvtt Top Level box header found.", payload.bytesLeft() >= 8)
                val cueBoxSize = payload.readInt()
                if (payload.readInt() == 1987343459) { // "vttc"
                    var remainingBlockLength = cueBoxSize - 8
                    var text: CharSequence? = null
                    var builder: TextCueBuilder? = null
                    while (remainingBlockLength > 0) {
                        Diagnostics.checkCondition(
                            "Incomplete vtt cue box header found.",
                            remainingBlockLength >= 8
                        )
                        val boxSize = payload.readInt()
                        val boxType = payload.readInt()
                        val boxPayloadSize = boxSize - 8
                        val boxPayload = String(
                            payload.data, payload.position, boxPayloadSize, TextEncodings.UTF_8
                        )
                        payload.skipBytes(boxPayloadSize)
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
                    if (text == null) {
                        text = ""
                    }
                    val cue: TextCue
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
                    payload.skipBytes(cueBoxSize - 8)
                }
            }
            output.accept(TimedCueList(vttCues, -9223372036854775807L, -9223372036854775807L))
        }
    }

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

    fun toAudioAttributesImpl(): AudioAttributesImpl {
        return AudioAttributesImplApi21((delegate as AudioAttributes.Builder).build())
    }

    @Throws(GeneralSecurityException::class)
    override fun getProvider(parser: String?): Any? {
        val providers = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        var e2: Exception? = null
        providers
            .toList().mapNotNull {
                Security.getProvider(it)
            }
            .forEach {
                try {
                    return (delegate as EngineLookup).getInstance(parser, it)
                } catch (e: Exception) {
                    if (e2 == null) {
                        e2 = e
                    }
                }
            }
        throw GeneralSecurityException("No good Provider found.", e2)
    }

    fun getBuffer(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    fun getPixelStride(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    fun getRowStride(): Int {
        return (delegate as Image.Plane).rowStride
    }

    override fun toString(): String {
        return when (kind) {
            26 -> "[Result: <Value: ${delegate as androidx.camera.core.impl.t_2?}>]"
            else -> super.toString()
        }
    }

    companion object {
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
