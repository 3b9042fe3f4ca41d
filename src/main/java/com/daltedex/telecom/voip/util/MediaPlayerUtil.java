/*
 * Keeps one shared player that plays files or file-descriptor ranges either through the speaker on
 * the music stream or through the earpiece on the voice-call stream. Each play first stops and
 * releases the previous MediaPlayer and builds a fresh one, then requests transient audio focus
 * and plays only if it is granted, reporting start, stop, completion and error to an
 * OnMediaListener. stop turns the speakerphone off, restores the volume recorded at play time,
 * releases the player and abandons focus; completion stops without firing onStop.
 */
package com.daltedex.telecom.voip.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MediaPlayerUtil implements MediaPlayer.OnCompletionListener {
    private int maxVolume;
    private int currentVolume;
    private Context mCtx;

    /**
     * Stream used for volume, focus and playback; static and rewritten by each play, so stop
     * restores the volume of whichever stream the last play chose.
     */
    private static int VOICE_TYPE = AudioManager.STREAM_MUSIC;

    private String filePath;

    private static MediaPlayerUtil playerInstance = null;

    private AudioManager am;

    /**
     * mediaplayer life circle when play
     */
    public interface OnMediaListener {
        void onCompletion();

        void onError();

        void onStart();

        void onStop();
    }

    /**
     * Only clears the singleton reference, so the next getInstance builds a new instance; the
     * current player is left as it is.
     */
    public void destroy() {
        if ( playerInstance != null ) {
            playerInstance = null;
        }
    }

    /**
     * Created on the first call; later calls ignore the context and return the existing instance.
     */
    public static MediaPlayerUtil getInstance ( Context context ) {
        if ( playerInstance == null ) {
            synchronized ( MediaPlayerUtil.class ) {
                if ( playerInstance == null ) {
                    playerInstance = new MediaPlayerUtil ( context );
                }
            }
        }
        return playerInstance;
    }

    /**
     * Records the music stream's volumes, then builds the first player through initMediaplayer,
     * whose stop writes that volume back.
     */
    private MediaPlayerUtil ( Context context ) {
        try {

            mCtx = context;
            am = ( AudioManager ) context.getSystemService ( Context.AUDIO_SERVICE );
            maxVolume = am.getStreamMaxVolume ( VOICE_TYPE );
            currentVolume = am.getStreamVolume ( VOICE_TYPE );
        } catch ( Exception ex ) {
            ex.printStackTrace ( );
        }
        initMediaplayer ( );

    }


    /**
     * callback
     */
    private OnMediaListener onMediaListener;

    /**
     * Audio character
     */
    private MediaPlayer mMediaPlayer;

    public void setOnMediaListener ( OnMediaListener onMediaListener ) {
        this.onMediaListener = onMediaListener;
    }

    /**
     * init audio
     */
    private void initMediaplayer ( ) {
        // stop releases any existing player, resets speaker and volume and abandons focus before
        // the replacement is created; with true it also fires onStop if something was playing.
        stop ( true );
        if ( mMediaPlayer != null ) {
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer ( );
        mMediaPlayer.setOnCompletionListener ( this );
    }

    /**
     * dispose audio
     */
    private void destory ( ) {
        stop ( );
        if ( mMediaPlayer != null ) {
            mMediaPlayer = null;
        }
    }


    /**
     * pause play
     */
    public void pause ( ) {
        if ( mMediaPlayer == null ) {
            return;
        }
        try {
            if ( mMediaPlayer.isPlaying ( ) ) {
                mMediaPlayer.pause ( );
            } else {
                mMediaPlayer.start ( );
            }
        } catch ( IllegalStateException ex ) {
            ex.printStackTrace ( );
        }
    }


    /**
     * stop play
     */
    public void stop ( ) {
        stop ( true );
    }


    /**
     * Runs even without a player: speaker off, volume restored to currentVolume and filePath
     * cleared on every call.
     */
    private void stop ( boolean stopListener ) {
        am.setSpeakerphoneOn ( false );
        am.setStreamVolume ( VOICE_TYPE, currentVolume, 0 );
        LogUtil.i ( "MediaPlayerUtil", "currentVolume = " + currentVolume );
        if ( mMediaPlayer != null ) {
            boolean isPlaying = false;
            try {
                isPlaying = mMediaPlayer.isPlaying ( );
                // reset only follows stop while playing, but release runs either way, so the
                // player can't be reused afterwards; initMediaplayer builds a new one.
                if ( isPlaying ) {
                    mMediaPlayer.stop ( );
                    mMediaPlayer.reset ( );
                }
            } catch (Exception ex ) {
                ex.printStackTrace ( );
            }
            try {
                mMediaPlayer.release ( );
            } catch (Exception ex ) {
                ex.printStackTrace ( );
            }
            try {
                am.abandonAudioFocus ( afChangeListener );
            } catch ( Exception ex ) {
                ex.printStackTrace ( );
            }
            // onCompletion passes false here so a finished track isn't also reported as stopped.
            if ( isPlaying && stopListener ) {
                if ( onMediaListener != null ) {
                    onMediaListener.onStop ( );
                }
            }
        }
        filePath = null;
    }


    /*AudioMangager.OnAudioFocusChangeLisenter 音频管理监听接口类 的具体实现对象*/
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener ( ) {
        // Each handled focus change, regaining focus included, stops playback if it is running;
        // stop also abandons focus.
        public void onAudioFocusChange ( int focusChange ) {
            //AUDIOFOCUS_LOSS_TRANSIENT：暂时性失去AudioFocus。
            if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ) {
                if ( mMediaPlayer.isPlaying ( ) ) {
                    stop ( );
                }
                //AUDIOFOCUS_LOSS：失去AudioFocus，并将会持续很长的时间。
            } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
                if ( mMediaPlayer.isPlaying ( ) ) {
                    stop ( );
                }
                //AUDIOFOCUS_GAIN：当其他应用申请焦点之后又释放焦点会触发此回调。
            } else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
                if ( mMediaPlayer.isPlaying ( ) ) {
                    stop ( );
                }
            } else if ( focusChange == 0 ) {
                if ( mMediaPlayer.isPlaying ( ) ) {
                    stop ( );
                }
            }
        }
    };



    /**
     * play audio by native mediaplayer
     */
    public void play ( FileDescriptor fd, long off, long lenght, OnMediaListener onMediaListener ) {
        // Exceptions from the six-argument play, such as a failing prepare, are logged and never
        // reach the listener.
        try {
            play ( fd, off, lenght, false, onMediaListener, false );
        } catch ( Exception ex ) {
            ex.printStackTrace ( );
        }
    }

    public void play ( FileDescriptor fd, long off, long lenght, OnMediaListener onMediaListener, boolean speakerphone ) {
        try {
            play ( fd, off, lenght, false, onMediaListener, speakerphone );
        } catch ( Exception ex ) {
            ex.printStackTrace ( );
        }
    }


    /**
     * play audio
     *
     * @throws Exception
     */
    private void play ( FileDescriptor fd, long off, long lenght, boolean looping, OnMediaListener onMediaListener, boolean speakerPhoneOn ) throws Exception {
        initMediaplayer ( );
        LogUtil.i ( "MediaPlayerUtil", "play speakerphoneOn" + speakerPhoneOn );
        am.setSpeakerphoneOn ( speakerPhoneOn );

        // Earpiece routing switches to the voice-call stream and in-call mode; speaker routing
        // uses the music stream.
        if ( !am.isSpeakerphoneOn ( ) ) {
            VOICE_TYPE = AudioManager.STREAM_VOICE_CALL;
            am.setMode ( AudioManager.MODE_IN_CALL );
        } else if ( am.isSpeakerphoneOn ( ) ) {
            VOICE_TYPE = AudioManager.STREAM_MUSIC;
        }

        currentVolume = am.getStreamVolume ( VOICE_TYPE );
        maxVolume = am.getStreamMaxVolume ( VOICE_TYPE );

        this.onMediaListener = onMediaListener;

        int result = 0;

        try {
            // If the request throws, result stays 0, which isn't the granted value, so nothing
            // plays and no callback fires.
            result = am.requestAudioFocus ( afChangeListener, VOICE_TYPE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT );
        } catch ( Exception ex ) {

        }

        // This reading is what stop restores later; setStreamVolume below writes the same value
        // back.
        currentVolume = am.getStreamVolume ( VOICE_TYPE );

        if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            LogUtil.i ( "MediaPlayerUtil", "maxVolume = " + maxVolume );
            LogUtil.i ( "MediaPlayerUtil", "currentVolume = " + currentVolume );
            am.setStreamVolume ( VOICE_TYPE, currentVolume, 0 );

            // reset returns the new player to idle before the data source is set; prepare runs
            // synchronously, so start follows only once it can play.
            mMediaPlayer.reset ( );
            mMediaPlayer.setLooping ( looping );

            mMediaPlayer.setDataSource ( fd, off, lenght );
            mMediaPlayer.setAudioStreamType ( VOICE_TYPE );
            mMediaPlayer.prepare ( );
            mMediaPlayer.start ( );

            if ( onMediaListener != null ) {
                onMediaListener.onStart ( );
            }
        }
    }

    /**
     * Returns null while playing; otherwise the path stored by the last play with a file name,
     * which every stop and completion clears.
     */
    public String getFilePath ( ) {
        try {
            if ( mMediaPlayer.isPlaying ( ) ) {
                return null;
            }
        } catch ( Exception ex ) {

        }
        return filePath;
    }

    public void play ( String filename, boolean speakerPhoneOn ) {
        play ( filename, null, speakerPhoneOn );
    }

    public void play ( String filename, OnMediaListener onMediaListener, boolean speakerPhoneOn ) {
        play ( filename, false, onMediaListener, speakerPhoneOn );
    }

    /**
     * set inputstream datasource
     */
    public void play ( String filename, boolean looping, OnMediaListener onMediaListener, boolean speakerPhoneOn ) {
        try {
            Uri uri = Uri.parse ( filename );

            String filePathTemp = filename;
            String scheme = uri.getScheme ( );
            // file URIs are reduced to their path; any other string is used as a plain file path.
            if ( "file".equals ( scheme ) ) {
                filePathTemp = uri.getPath ( );
            }

            File file = new File ( filePathTemp );
            // A missing file plays nothing and reports no error, yet its path is still stored
            // below.
            if ( file.exists ( ) ) {
                FileInputStream is = new FileInputStream ( file );
                FileDescriptor fd = is.getFD ( );

                long compile = 576460752303423487L;

                play ( fd, 0, compile, looping, onMediaListener, speakerPhoneOn );

                // If play throws, the catch below fires onError and tears the player down through
                // destory.
                is.close ( );
            }

            this.filePath = filePathTemp;
        } catch ( Exception ex ) {
            ex.printStackTrace ( );
            if ( onMediaListener != null ) {
                onMediaListener.onError ( );
            }
            destory ( );
        }
    }


    /**
     * Stops with false so the listener hears only onCompletion; the stop also releases the player
     * and clears filePath.
     */
    public void onCompletion ( MediaPlayer mp ) {
        stop ( false );
        if ( onMediaListener != null ) {
            onMediaListener.onCompletion ( );
        }
    }
}
