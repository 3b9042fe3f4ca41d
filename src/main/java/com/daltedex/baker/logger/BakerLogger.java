/*
 * Sends log messages either to the host's assist object or, when none was supplied, to Android's
 * Log at the priority matching the level.
 */
package com.daltedex.baker.logger;

import android.util.Log;

import com.daltedex.baker.IBakerAssist;

public class BakerLogger implements ILogger {
    private final IBakerAssist mBakerAssist;

    public BakerLogger(IBakerAssist bakerAssist) {
        mBakerAssist = bakerAssist;
    }

    @Override
    public void log(LogLevel logLevel, String tag, String message) {
        // When an assist is set, it receives every message whatever its level, so the level only
        // affects the Android Log fallback.
        if (mBakerAssist != null) {
            mBakerAssist.logMessage(tag, message);
        } else {
            switch (logLevel) {
                case VERBOSE:
                    Log.v(tag, message);
                    break;
                case DEBUG:
                    Log.d(tag, message);
                    break;
                case WARNING:
                    Log.w(tag, message);
                    break;
                case ERROR:
                    Log.e(tag, message);
                    break;
            }
        }
    }
}
