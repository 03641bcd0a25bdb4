/*
 * Holds a parsed content file: its ids, a source value and a list of time-bounded slots, each slot
 * keeping its products as the raw JSON array.
 */
package com.galsavik.jioads.xrayview.model;

import java.util.List;

import org.json.JSONArray;

/**
 * Represents the top-level X-Ray View content model.
 */
public final class XrayContent {
    private String primaryContentId;
    private String contentId;
    private String contentSource;
    /**
     * Starts at 0 rather than null.
     */
    private Integer itemCount=0;

    /**
     * Null until setSlots is called; the parser leaves it null when the input has no slots object.
     */
    private List<XraySlot> slots;

    public final String getContentId() {
        return this.contentId;
    }

    public final void setContentId(String str) {
        this.contentId = str;
    }

    public final String getPrimaryContentId() {
        return this.primaryContentId;
    }

    public final void setPrimaryContentId(String str) {
        this.primaryContentId = str;
    }

    public final void setContentSource(String str) {
        this.contentSource = str;
    }


    public final List<XraySlot> getSlots() {
        return this.slots;
    }

    public final void setItemCount(Integer i) {
        this.itemCount = i;
    }

    public final void setSlots(List<XraySlot> list) {
        this.slots = list;
    }

    /**
     * Time-based slot containing products.
     */
    public static final class XraySlot {
        private SlotTimeRange timeRange;

        /**
         * Getter for X-Ray slot id.
         */
        public final String getSlotId() {
            return this.slotId;
        }

        /** Setter for X-Ray slot id. */
        public final void setSlotId(String str) {
            this.slotId = str;
        }

        /**
         * Starts empty rather than null; the parser replaces it with the slot's key.
         */
        private String slotId = "";
        /**
         * Kept as the JSONArray from the input, unparsed, and null when the slot had no product
         * array.
         */
        private JSONArray products;

        public final void setTimeRange(SlotTimeRange slotTimeRange) {
            this.timeRange = slotTimeRange;
        }

        public final void setProducts(JSONArray jSONArray) {
            this.products = jSONArray;
        }

        public final SlotTimeRange getTimeRange() {
            return this.timeRange;
        }

        public static final class SlotTimeRange {
            /**
             * Both times are boxed and start at 0L, so the getters return 0 for a range never set.
             * The setters accept null, after which a getter returns null and unboxing it throws.
             */
            private Long endTime = 0L;
            private Long startTime = 0L;

            public final Long getStartTime() {
                return this.startTime;
            }

            public final void setStartTime(Long l) {
                this.startTime = l;
            }



            public final Long getEndTime() {
                return this.endTime;
            }

            public final void setEndTime(Long l) {
                this.endTime = l;
            }


        }
    }
}
