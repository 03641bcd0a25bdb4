/*
 * Collects the ad player's static settings: server hosts read from a system property at class
 * load, plus enums whose labels are the exact strings for sizes, genders, media types, yes/no
 * flags and ad request parameter names. Most enums pair each constant with a label returned by
 * getLabel; Orientation has no getter and AdPodMode has no label. The nested Keys, Values, Tags,
 * Codes, Labels and Defaults interfaces each carry only a singleton Companion.
 */
package ads.player;

public final class PlayerConfig {
    private PlayerConfig() {
    }

    /**
     * One shared instance exists, since the constructor is private. Every setting is static, so
     * the instance itself carries no state.
     */
    public static final PlayerConfig instance = new PlayerConfig();
    /**
     * This static boolean has no initializer, so it reads false until assigned.
     */
    public static boolean enabled;
    /**
     * The ad server every ad request goes to; the system property jioads.server overrides it.
     */
    public static String adServerUrl = System.getProperty("jioads.server", "https://ads.example");
    /**
     * The ad service's other hosts: content delivery (targeting script, PRISM slot files), beacons,
     * error logs and the operator's user service. jioads.server points them at the same server too.
     */
    public static String cdnUrl = System.getProperty("jioads.server", "https://cdn.example");
    /**
     * Each host is read once when the class initializes. Changing the system property afterwards
     * has no effect, and setServerUrl is the way to repoint the hosts at runtime.
     */
    public static String beaconUrl = System.getProperty("jioads.server", "https://beacon.example");
    public static String errorLogUrl = System.getProperty("jioads.server", "https://errors.example");
    public static String operatorApiUrl = System.getProperty("jioads.server", "http://api.operator.example");

    /** Points the ad server and all the ad service's hosts at one server. */
    public static void setServerUrl(String url) {
        // Overwrites all five fields, so earlier property or default values are lost. The url is
        // stored exactly as given, with no check for null or format.
        adServerUrl = url;
        cdnUrl = url;
        beaconUrl = url;
        errorLogUrl = url;
        operatorApiUrl = url;
    }

    public enum DeviceSize {
        /**
         * Labels are width x height strings, and both orientations appear as separate constants,
         * e.g. SIZE_320_480 and SIZE_480_320.
         */
        SIZE_320_480("320x480"),
        SIZE_480_320("480x320"),
        SIZE_300_250("300x250"),
        SIZE_240_260("240x260"),
        SIZE_320_184("320x184"),
        SIZE_1024_768("1024x768"),
        SIZE_768_1024("768x1024"),
        SIZE_1920_1080("1920x1080"),
        SIZE_1080_1920("1080x1920");

        private final String label;

        DeviceSize(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }


    public enum Gender {
        /**
         * Labels equal the constant names, so name() and getLabel() give the same text.
         */
        MALE("MALE"),
        FEMALE("FEMALE"),
        OTHER("OTHER");

        private final String label;

        Gender(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    /**
     * Unlike the other enums it has no label, so only the constant itself or name() identifies a
     * mode.
     */
    public enum AdPodMode {
        NONE,
        DEFAULT_ADPOD,
        INFINITE_AD_DURATION_WITH_LOOP
    }

    public interface Keys {
        /**
         * The Companion's constructor is private and its INSTANCE field is package-private, so
         * code outside ads.player reaches it only through this companion field.
         */
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public interface Values {
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public interface Tags {
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public interface Codes {
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public interface Labels {
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public interface Defaults {
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public enum BannerSize {
        /**
         * Labels are width x height strings in the same form as DeviceSize, e.g. 300x250, which
         * also appears there as SIZE_300_250.
         */
        SIZE_160x600("160x600"),
        SIZE_300x50("300x50"),
        SIZE_300x250("300x250"),
        SIZE_300x600("300x600"),
        SIZE_320x50("320x50"),
        SIZE_320x100("320x100"),
        SIZE_728x90("728x90"),
        SIZE_970x90("970x90"),
        SIZE_970x250("970x250");

        private final String label;

        BannerSize(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    public enum MediaType {
        /**
         * Labels are media type strings that Companion.contains matches exactly. Constants for
         * similar formats carry different text, e.g. TYPE_3GPP and TYPE_3GP, and each matches only
         * its own label.
         */
        TYPE_MP3("mp3-audio/mpeg"),
        TYPE_AUDIO_MPEG("audio/mpeg"),
        TYPE_MP4("video/mp4"),
        TYPE_3GPP("video/3gpp"),
        TYPE_WEBM("video/webm"),
        TYPE_M3U8("application/x-mpegURL"),
        TYPE_MPEG("video/mpeg"),
        TYPE_3GP("video/3gp"),
        TYPE_3G2("video/3gpp2"),
        TYPE_MKV("video/x-matroska"),
        TYPE_TS("video/mp2ts"),
        TYPE_AVI("video/avi"),
        TYPE_DL("video/dl"),
        TYPE_DV("video/dv"),
        TYPE_FLI("video/fli"),
        TYPE_M4V("video/m4v"),
        TYPE_QUICK_TIME("video/quicktime"),
        TYPE_VND_MPEGURL("video/vnd.mpegurl"),
        TYPE_X_LA_ASF("video/x-la-asf"),
        TYPE_X_MNG("video/x-mng"),
        TYPE_MS_ASF("video/x-ms-asf"),
        TYPE_MS_WM("video/x-ms-wm"),
        TYPE_MS_WMV("video/x-ms-wmv"),
        TYPE_MS_WMX("video/x-ms-wmx"),
        TYPE_MS_WVX("video/x-ms-wvx"),
        TYPE_MSVIDEO("video/x-msvideo"),
        TYPE_SGI_MOVIE("video/x-sgi-movie"),
        TYPE_WEBX("video/x-webex");

        public static final Companion Companion = new Companion();
        private final String label;

        MediaType(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * Scans every constant in declaration order and returns true on the first label equal
             * to value. Matching is case sensitive, so video/mp4 is found but Video/MP4 is not. A
             * null value throws from the parameter check before the scan starts.
             */
            public final boolean contains(String value) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
                // values() returns a new array copy on each call, so every lookup allocates.
                MediaType[] values = MediaType.values();
                int count = values.length;

                for (int index = 0; index < count; ++index) {
                    MediaType mediaType = values[index];
                    if (kotlin.jvm.internal.Intrinsics.areEqual(mediaType.getLabel(), value)) {
                        return true;
                    }
                }
                return false;
            }
        }

    }

    public enum Orientation {
        HORIZONTAL("1"),
        VERTICAL("2");

        private final String label;

        Orientation(String label) {
            this.label = label;
        }
    }

    public enum YesNo {
        /**
         * Labels are 1 for YES and 0 for NO, the numeric form of a flag.
         */
        YES("1"),
        NO("0");

        private final String label;

        YesNo(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    public enum AdRequestParam {
        /**
         * Labels mix two forms: short lowercase keys such as ao, at and mdc, and header-style
         * names such as Content-Type and accept-encoding. Callers need the exact label text, since
         * the constant names do not match it.
         */
        Jio_AD_ORIENTATION("ao"),
        ACCEPT_ENCODING("accept-encoding"),
        Content_Type("Content-Type"),
        Jio_AD_TYPE("at"),
        Jio_MEDIA_CACHING("mdc"),
        Jio_Ad_REFRESH("adr"),
        Jio_AD_REQ_TIMEOUT("adrt"),
        Jio_MEDIA_TIMEOUT("mdt"),
        Jio_PLAYER("plr"),
        Jio_NETWORK_HIT("nwhit"),
        Jio_SKIP_DURATION("skd"),
        Jio_LOCAL_STORE("ls"),
        Jio_REWARDED("rwin"),
        Jio_ERROR_LOGGING("cls"),
        Jio_BLOCK("blk"),
        Jio_TRUSTED_APP("ae"),
        Jio_MAIN_IMAGE("mim"),
        Jio_GLOBAL_ID("mid"),
        Jio_AD_SEQUENCING_CONFIG("adseq"),
        Jio_OPEN_IN_APP("oia"),
        Jio_PRIORITY_STREAMING("strm"),
        Jio_IM("im"),
        Jio_FC("fc"),
        Jio_FCAP("fcr"),
        Jio_FCAP_MAP("X-Jio-FCAP"),
        Jio_AD_CAMPAIGN_ID("X-Jio-CampaignId"),
        Jio_DYNAMIC_WH("wh"),
        PGM_EXPIRY("X-Jio-PGMExpiry"),
        Jio_STATE("st"),
        Jio_CITY("ct"),
        Jio_PINCODE("pn"),
        Jio_COUNTRY("cn"),
        JIO_VCE("vce"),
        Jio_ADS_MED("med"),
        JIO_DATA("X-Jio-Data"),
        JIO_AD_ID("X-Jio-AdId");

        private final String label;

        AdRequestParam(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }
}
