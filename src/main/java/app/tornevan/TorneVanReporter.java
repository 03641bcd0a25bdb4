/*
 * Sends error reports to a logging URL, carrying the encoded payload in a data query parameter.
 * reportError checks the flags and the report's severity, then the network and context, and builds
 * the URL by putting the package name into a fixed path. sendInChunks encodes the payload and
 * splits long ones across several requests. sendUrl trims each URL and hands it to AdAnalytics
 * with a CdnLogCallback. Callers go through the single shared instance.
 */
package app.tornevan;

import android.content.Context;

import app.network.request.AdAnalytics;
import ads.player.AdUtils;
import ads.player.Logger;
import ads.player.PlayerConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TorneVanReporter {
    /**
     * The only instance, since the constructor is private.
     */
    public static final TorneVanReporter instance = new TorneVanReporter();

    private TorneVanReporter() {
    }

    private final void sendInChunks(Context context, TorneVanInfo errorInfo, String url, Boolean bool) {
        try {
            // A null report or a null package name sends nothing and logs nothing.
            if (errorInfo != null && context.getPackageName() != null) {
                // Encoding happens before the length check, so the 1536 limit counts encoded
                // characters, and one non-ASCII character can take several.
                String encodedErrorData = URLEncoder.encode(String.valueOf(AdUtils.getErrorPayload(context, errorInfo)), "UTF-8");
                if (encodedErrorData.length() <= 1536) {
                    sendUrl(context, url + "?data=" + encodedErrorData, bool);
                } else {
                    // Long payloads are split into 1536-character pieces, each sent in its own request
                    int i = 0;
                    ArrayList<String> chunks = new ArrayList<>(0);
                    int end;
                    // For a 4000-character payload this yields pieces 0–1536, 1536–3072 and
                    // 3072–4000, which means three requests, the last with 928 characters.
                    for (int start = 0; start < encodedErrorData.length(); start = end) {
                        int length = encodedErrorData.length();
                        end = start + 1536;
                        String chunk = encodedErrorData.substring(start, Math.min(length, end));
                        chunks.add(chunk);
                    }
                    int size = chunks.size();
                    for (; i < size; i++) {
                        sendUrl(context, url + "?data=" + chunks.get(i), bool);
                    }
                }
            }
        } catch (IOException e) {
            // URLEncoder.encode throws UnsupportedEncodingException, an IOException, for an
            // unknown charset name; it is logged here and not rethrown.
            Logger.Companion.logError(AdUtils.getStackTraceString(e));
        }
    }

    private final void sendUrl(Context context, String str, Boolean bool) {
        Logger.Companion.logDebug("CDN Error URL: " + str);
        AdAnalytics adAnalytics = new AdAnalytics(context);
        // Trim leading and trailing whitespace and control characters
        int length = str.length() - 1;
        boolean z = false;
        int i = 0;
        // z is false while skipping from the front and true once trimming from the back. For
        // example, with two spaces, "ab" and a newline, i stops at 2, length steps from 4 to 3,
        // and the substring from 2 to 4 gives "ab".
        while (i <= length) {
            boolean z2 = Intrinsics.compare(str.charAt(!z ? i : length), 32) <= 0;
            if (!z) {
                if (!z2) {
                    z = true;
                } else {
                    i = i + 1;
                }
            } else if (!z2) {
                break;
            } else {
                length--;
            }
        }
        // Each request gets a new CdnLogCallback, null headers and the caller's flag unchanged.
        adAnalytics.sendEvent(0, str.subSequence(i, length + 1).toString(), null, null, 0, new CdnLogCallback(), bool, (Boolean) Boolean.TRUE);
    }

    /**
     * A null flags object or a null report returns without sending or logging. Once all gates
     * pass, a missing network or null context only logs an error.
     */
    public final void reportError(Context context, TorneVanInfo errorInfo, ErrorLogFlags flags, Boolean bool) {
        if (flags != null) {
            // With every switch off, nothing is sent, whatever the severity.
            if (!flags.isLogAll() && !flags.isLogHigh() && !flags.isLogMed() && !flags.isLogLow()) {
                Logger.Companion.logDebug("CDN Error logging is disabled");
                return;
            }
            if (errorInfo != null) {
                // logAll lets any severity through; otherwise the switch for the report's own
                // level must be on.
                if (errorInfo.getSeverity() == TorneVanInfo.Severity.HIGH && !flags.isLogAll() && !flags.isLogHigh()) {
                    Logger.Companion.logDebug("CDN Error logging is disabled for high severity errors");
                    return;
                }
                if (errorInfo.getSeverity() == TorneVanInfo.Severity.MED && !flags.isLogAll() && !flags.isLogMed()) {
                    Logger.Companion.logDebug("CDN Error logging is disabled for Mid severity errors");
                    return;
                }
                if (errorInfo.getSeverity() == TorneVanInfo.Severity.LOW && !flags.isLogAll() && !flags.isLogLow()) {
                    Logger.Companion.logDebug("CDN Error logging is disabled for low severity errors");
                    return;
                }
                if (context != null && AdUtils.isNetworkAvailable(context)) {
                    String packageName = context.getPackageName();
                    Logger.Companion.logDebug("Inside syncError().packageName: " + packageName);
                    // For the package com.example.app, the URL is errorLogUrl followed by
                    // /err/com.example.app/an_err.gif, and the placeholder match is
                    // case-sensitive.
                    sendInChunks(context, errorInfo,
                            StringsKt.replace(PlayerConfig.errorLogUrl + "/err/<PACKAGE_NAME>/an_err.gif", "<PACKAGE_NAME>",
                            packageName, false), bool);
                } else {
                    Logger.Companion.logError("internet is not available or context is null");
                }
            }
        }
    }
}
