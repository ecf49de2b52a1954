/*
 * Mutable holder for the paging state of one leaderboard query type, with the current, first and
 * last offsets kept as strings. It performs no checks, so callers decide how the flags, size and
 * offsets move together.
 */
package com.qualetor.sdk.entity;

/**
 * Paging state of one leaderboard query type.
 */
public class FlowLeaderBoardBaseEntity {
    /**
     * Only a setter exists here, so the type can be written but not read through this class.
     */
    private String type = "";
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean init = false;
    private boolean first = false;
    /**
     * Starts at 0 and is stored as given; negative values are not rejected.
     */
    private int size = 0;
    private String option = "";
    /**
     * Offsets start as "" rather than null, so a read before any set returns empty text.
     */
    private String offset = "";
    private String firstOffset = "";
    private String lastOffset = "";

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getFirstOffset() {
        return firstOffset;
    }

    public void setFirstOffset(String firstOffset) {
        this.firstOffset = firstOffset;
    }

    public String getLastOffset() {
        return lastOffset;
    }

    public void setLastOffset(String lastOffset) {
        this.lastOffset = lastOffset;
    }
}
