/*
 * Plays one radio station whose name, stream link, logo, type and ad counter are read from and
 * written back to CompanionObject. Links containing ".m3u" go to an ExoMedia VideoView with its
 * own controls. Any other link goes to a SimpleExoPlayer built in onCreate, which the play button
 * and the player callbacks drive. Those callbacks switch a spinner, an equalizer background and a
 * foreground service to match real playback, with isPaused and the button icon kept in step.
 * Unless the station type is "private", a native ad is shown and, on one visit in four, an
 * interstitial is loaded for onDestroy to show.
 */
package com.dorletra.chadafm

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.devbrackets.android.exomedia.ui.widget.controls.DefaultVideoControls
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.dorletra.chadafm.helper.CompanionObject
import com.dorletra.chadafm.helper.ForegroundService
import com.dorletra.chadafm.helper.OnClearFromRecentService
import com.squareup.picasso.Picasso

/**
 * Implements Player.EventListener so the ExoPlayer built in onCreate reports state changes and
 * errors back to this activity.
 */
class AudioPlayer : AppCompatActivity(),Player.EventListener {

    private var nativeAd: NativeAd? = null
    private var interstitial : InterstitialAd? = null
    /**
     * Set only by the interstitial's onAdLoaded; onDestroy compares it by identity with
     * interstitial to decide whether the ad is ready to show.
     */
    var loadedAd: Ad? = null

    private var mainHandler: Handler? = null
    private var dataSourceFactory: DataSource.Factory? = null
    private var extractorsFactory: ExtractorsFactory? = null
    private var mediaSource: MediaSource? = null
    private var bandwidthMeter: BandwidthMeter? = null
    private var trackSelectionFactory: ExoTrackSelection.Factory? = null
    private var trackSelector: TrackSelector? = null
    private var loadControl: LoadControl? = null
    private var renderersFactory: RenderersFactory? = null

    private var videoView: VideoView? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Starts true and becomes false only in the direct-stream branch after autoplay begins; the
     * play button's listener and onPlayerError keep it matching the button icon.
     */
    private var isPaused = true
    private val tag = AudioPlayer::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio__player)

        // Exiting stops and clears the player and the service before finish; onDestroy then stops
        // the player again and releases it.
        findViewById<ImageView>(R.id.exit_btn).setImageResource(R.mipmap.exit)
        findViewById<ImageView>(R.id.exit_btn).setOnClickListener {
            player!!.setPlayWhenReady(false)
            player!!.stop(true)
            stopService()
            finish()
        }

        // Read once at creation; an empty name still passes through the setup below before the
        // redirect further down runs.
        val stationName:String = CompanionObject.name
        val url:String = CompanionObject.link
        val stationLogo:String = CompanionObject.logo
        val textView = findViewById<TextView>(R.id.title_text)
        textView.text = stationName

        //change font if arabic
        // Stations whose names contain Arabic letters use the Arabic-capable font, and all others
        // use Comfortaa.
        if (isProbablyArabic(stationName)){
            findViewById<TextView>(R.id.title_text).typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/hacenbold.ttf")
        }
        else{
            findViewById<TextView>(R.id.title_text).typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Comfortaa-Bold.ttf")
        }

        // Loads the logo scaled to 200 by 200, shows the animated placeholder meanwhile and the
        // launcher icon if loading fails.
        Picasso.get().load(stationLogo).resize(200, 200)
            .placeholder(R.drawable.progress_animation)
            .error(R.mipmap.ic_launcher)
            .priority(Picasso.Priority.HIGH)
            .into(findViewById<ImageView>(R.id.image_logo_station))

        //exoplayer1
        renderersFactory = DefaultRenderersFactory(applicationContext)
        bandwidthMeter = DefaultBandwidthMeter()
        trackSelectionFactory = AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(trackSelectionFactory)
        loadControl = DefaultLoadControl()
        // The !! calls depend on the four components above having been assigned first.
        player = SimpleExoPlayer.Builder(applicationContext, renderersFactory!!).setTrackSelector(trackSelector!!).setLoadControl(loadControl!!).setBandwidthMeter(bandwidthMeter!!).build()

        //exoplayer
        if (player != null){
            player!!.addListener (this)
        }

        //progressbar circle
        val progressBar = findViewById<ProgressBar>(R.id.loading_spinner)
        // Tints the spinner's indeterminate drawable white.
        progressBar.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        // The second argument is the user agent string sent with the stream's HTTP requests.
        dataSourceFactory = DefaultDataSourceFactory(applicationContext, "ExoplayerDemo")
        extractorsFactory = DefaultExtractorsFactory()
        mainHandler = Handler()
        // Built once; every call to urlPlay prepares this same source again, so resuming reloads
        // the stream instead of continuing an old buffer.
        mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory!!, extractorsFactory!!).createMediaSource(MediaItem.fromUri(Uri.parse(url)))

        videoView = findViewById<VideoView>(R.id.audio_view)
        (videoView!!.videoControls as DefaultVideoControls?)?.show()


        // A plain substring test, so ".m3u8" links also take this path; here the ExoPlayer is
        // built but never prepared, and the VideoView's own controls replace the play button.
        if(url.contains(".m3u")){
            setupVideoView(url)
            findViewById<ImageButton>(R.id.play_btn).visibility = View.GONE
            findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.relativeIndicator).background = null
            (videoView!!.videoControls as DefaultVideoControls).show()
        }
        else{
            // Direct streams start playing at once, so the button first shows the pause icon.
            videoView?.visibility = View.GONE
            findViewById<ImageButton>(R.id.play_btn).setImageResource(R.mipmap.pause)
            //playaudio
            urlPlay()
            isPaused = false

            //controlbutton
            findViewById<ImageButton>(R.id.play_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isPaused)  {
                        findViewById<ImageButton>(R.id.play_btn).setImageResource(R.mipmap.pause)
                        urlPlay()
                    } else {
                        findViewById<ImageButton>(R.id.play_btn).setImageResource(R.mipmap.play) // show play button here
                        urlPause() // pause audio
                        findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.INVISIBLE
                        findViewById<RelativeLayout>(R.id.relativeIndicator).background = null
                        stopService()

                    }
                    // Flipped after either branch, so isPaused always describes the state just
                    // set; for example, pausing from false leaves it true, and the next click
                    // calls urlPlay.
                    isPaused = !isPaused
                }
            })

        }

        //go home if error
        if (CompanionObject.name == ""){
            stopService()
            val intent =  Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
            finish()
        }


        // Ad counter cycle: 0 loads an interstitial, 1 to 3 are counted up here, and 4 is reset to
        // 0 before the check, so loading happens on one visit in four.
        if (CompanionObject.type != "private" && CompanionObject.name != "") {
            loadNativeAd()
            if (CompanionObject.ads == 4) {
                CompanionObject.ads = 0
            }
            if (CompanionObject.ads == 0) {
                interstitial = InterstitialAd(this, getString(R.string.facebook_interstial));

                val interstitialAdListener = object:InterstitialAdListener {
                    override fun onInterstitialDisplayed(ad: Ad?) {
                        // Interstitial ad displayed callback = the presentation of the ad
                    }

                    override fun onAdClicked(ad: Ad?) {
                        // Ad clicked callback
                    }

                    override fun onInterstitialDismissed(ad: Ad?) {
                        // Interstitial dismissed callback
                    }

                    override fun onError(ad: Ad?, adError: AdError?) {
                        // Ad error callback
                    }

                    // Storing the ad lets onDestroy tell a loaded interstitial from one still
                    // loading.
                    override fun onAdLoaded(ad: Ad) {
                        // Interstitial ad is loaded and ready to be displayed
                        loadedAd = ad
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                    }

                }
                interstitial!!.loadAd(
                    interstitial!!.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
            }
            else {
                CompanionObject.ads++;
            }
        }


    }

    /**
     * The listener is set before setMedia so the prepared callback is in place when preparation
     * begins; once prepared, playback and the foreground service start.
     */
    private fun setupVideoView(url: String) {
        videoView!!.setOnPreparedListener(object : OnPreparedListener {
            override fun onPrepared() {
                    // Auto-play
                    videoView!!.start()
                    (videoView!!.videoControls as DefaultVideoControls).show()
                    startService()
            }
        })
        videoView?.setMedia(Uri.parse(url))
    }

    /**
     * Preparing starts buffering, and playWhenReady lets playback begin once ready; the state
     * changes that follow reach onPlayerStateChanged.
     */
    private fun urlPlay() {
        player!!.prepare (mediaSource)
        player!!.setPlayWhenReady(true)
    }

    /**
     * Only clears playWhenReady, so onPlayerStateChanged, which reacts only while playWhenReady is
     * true, leaves the UI as the click handler set it.
     */
    private fun urlPause() {
        player!!.setPlayWhenReady(false)
    }


    /**
     * Releasing the player here means no ExoPlayer call may follow in this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Playback is halted and the player released here as well, so leaving by back or by finish
        // never keeps the stream or the player running.
        player!!.setPlayWhenReady(false)
        player!!.stop(true)
        player!!.release()

        if (CompanionObject.type != "private" && CompanionObject.name != ""){
            if (CompanionObject.ads == 0){
                // When the interstitial has not loaded yet, loadedAd is null and the check fails;
                // ads then stays 0, so the next visit loads a new interstitial.
                if(loadedAd === interstitial){
                    interstitial!!.show()
                    CompanionObject.ads++
                }
            }
        }
        // Cleared so a "private" type does not carry over into a later visit unless it is set
        // again.
        CompanionObject.type = ""
    }

    /**
     * Stops the foreground service whenever the activity's window is detached, which covers exits
     * that skip the exit button.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopService()
    }

    /**
     * Example: pressing play gives BUFFERING, which shows the spinner and stops the service, then
     * READY, which hides the spinner, shows the equalizer and starts the service. Any state with
     * playWhenReady false changes nothing here.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        //buffering
        if (playWhenReady && playbackState == Player.STATE_BUFFERING){
            findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.relativeIndicator).background = null
            stopService()
        }
        //play
        else if (playWhenReady && playbackState == Player.STATE_READY){
            findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.relativeIndicator).setBackgroundResource(R.mipmap.equalizer)
            startService()
        }

    }

    /**
     * Resets to the stopped state with isPaused true, so the next click calls urlPlay, which
     * prepares the source again.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
        player!!.setPlayWhenReady(false)
        player!!.stop(true)
        findViewById<ImageButton>(R.id.play_btn).setImageResource(R.mipmap.play) // show play button here
        isPaused = true
        findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.relativeIndicator).background = null
        stopService()
        // Logs the failing station link under the tag "error:".
        Log.e(  "error:", CompanionObject.link)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        stopService()
    }

    /**
     * Every touch re-shows the VideoView controls, whichever branch was taken; this relies on the
     * controls being DefaultVideoControls.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        (videoView!!.videoControls as DefaultVideoControls).show()
        return super.onTouchEvent(event)
    }


    /**
     * Walks the string by code point, stepping two chars over surrogate pairs, and returns true at
     * the first code point from 0x0600 to 0x06E0. "Radio" and an empty string give false; one
     * matching letter anywhere gives true.
     */
    private  fun isProbablyArabic(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val c = s.codePointAt(i)
            if (c >= 0x0600 && c <= 0x06E0)
                return true
            i += Character.charCount(c)
        }
        return false
    }

    /**
     * Called on every READY state, so a running ForegroundService receives the intent again. The
     * extra holds the resource id as an Int, not the app name text, and OnClearFromRecentService
     * is started alongside it.
     */
    private fun startService() {
        val serviceIntent = Intent(this, ForegroundService::class.java)
        serviceIntent.putExtra("inputExtra", R.string.app_name)
        ContextCompat.startForegroundService(this, serviceIntent)
        startService( Intent(baseContext, OnClearFromRecentService::class.java))
    }

    /**
     * Stops only ForegroundService; OnClearFromRecentService, started in startService, is not
     * stopped here.
     */
    private fun stopService() {
        val serviceIntent = Intent(this, ForegroundService::class.java)
        stopService(serviceIntent)
    }

    private fun loadNativeAd()
    {
         // Kept in a field so onAdLoaded can check that the loaded ad is this one.
         nativeAd = NativeAd(this, getString(R.string.facebook_native))
        val nativeAdListener:  NativeAdListener = object :  NativeAdListener {

            override fun onMediaDownloaded(ad: Ad) {
            }

            override fun onError(ad: Ad, error: AdError) {
                // Ad error callback
            }

            override fun onAdLoaded(ad: Ad) {

                // Native ad is loaded and ready to be displayed
                Log.d(tag, "Native ad is loaded and ready to be displayed!")
                // Ignore ads other than the current one
                if (nativeAd == null || nativeAd !== ad) {
                    return
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd!!)
            }

            override fun onAdClicked(ad: Ad) {
                // Ad clicked callback
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
            }

        }


        // Request an ad
        nativeAd!!.loadAd(
            nativeAd!!.buildLoadAdConfig().withAdListener(nativeAdListener).build())

    }




    /**
     * unregisterView first drops any earlier view registration, so the ad can be registered afresh
     * below.
     */
    private fun inflateAd(nativeAd: NativeAd) {

        nativeAd.unregisterView()

        // Add the Ad view into the ad container.
        val nativeAdLayout = findViewById<NativeAdLayout>(R.id.native_ad_container)
        val inflater = LayoutInflater.from(this)
        val adView = inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false) as LinearLayout
        // Each call adds one more ad view to the container.
        nativeAdLayout.addView(adView)

        // Add the AdChoices icon
        val adChoicesContainer = findViewById<LinearLayout>(R.id.ad_choices_container)
        // The AdChoices container is emptied first, so it holds only this options view.
        val adOptionsView = AdOptionsView(this, nativeAd, nativeAdLayout)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

        // Set the Text
        nativeAdTitle.setText(nativeAd.advertiserName)
        nativeAdBody.setText(nativeAd.adBodyText)
        nativeAdSocialContext.setText(nativeAd.adSocialContext)
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no call
        // to action.
        nativeAdCallToAction.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.setText(nativeAd.sponsoredTranslation)

        // Create a list of clickable views
        val clickableViews = ArrayList<View>()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        clickableViews.add(nativeAdBody)
        clickableViews.add(findViewById<AdIconView>(R.id.native_ad_icon))
        clickableViews.add(nativeAdMedia)
        clickableViews.add(nativeAdSocialContext)
        // Registers the whole ad view with its media and icon views, and only the listed views
        // respond to clicks.
        nativeAd.registerViewForInteraction(
            adView, nativeAdMedia, findViewById<AdIconView>(R.id.native_ad_icon), clickableViews)
    }


}
