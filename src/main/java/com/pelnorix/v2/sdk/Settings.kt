package com.pelnorix.v2.sdk

/**
 * Properties have private setters; change them through a constructor or the chained setters, which
 * return this.
 */
class Settings{
    var accuracy = accuracyHigh
        private set
    var stopTrackingTimeout = stopTrackingTimeHigh
        private set
    var isAutoStartOn = true
        private set
    var isHfOn = false
        private set
    var isElmOn = false
        private set
    var isAdOn = false
        private set

    /**
     * Defaults apply: accuracy 100, stop timeout 5, auto start on, HF, ELM and AD off.
     */
    constructor()

    /**
     * isSensorFull is accepted but never read.
     */
    @Deprecated("use constructor without isSensorFull option, will be removed in Jan 2021")
    constructor(isSensorFull: Boolean, stopTrackingTimeout: Int, accuracy: Int, autoStartOn: Boolean, hfOn: Boolean, elmOn: Boolean, adOn: Boolean) {
        this.accuracy = accuracy
        this.stopTrackingTimeout = stopTrackingTimeout
        this.isAutoStartOn = autoStartOn
        this.isHfOn = hfOn
        this.isElmOn = elmOn
        this.isAdOn = adOn
    }

    constructor(stopTrackingTimeout: Int, accuracy: Int, autoStartOn: Boolean, hfOn: Boolean, elmOn: Boolean, adOn: Boolean) {
        this.accuracy = accuracy
        this.stopTrackingTimeout = stopTrackingTimeout
        this.isAutoStartOn = autoStartOn
        this.isHfOn = hfOn
        this.isElmOn = elmOn
        this.isAdOn = adOn
    }

    /**
     * isSensorFull is ignored here too, and isAdOn is always false.
     */
    @Deprecated("use constructor without isSensorFull option, will be removed in Jan 2021")
    constructor(isSensorFull: Boolean, stopTrackingTimeout: Int, accuracy: Int, autoStartOn: Boolean, hfOn: Boolean, elmOn: Boolean) {
        this.accuracy = accuracy
        this.stopTrackingTimeout = stopTrackingTimeout
        this.isAutoStartOn = autoStartOn
        this.isHfOn = hfOn
        this.isElmOn = elmOn
        this.isAdOn = false
    }

    /**
     * Without an adOn argument, isAdOn is always false.
     */
    constructor(stopTrackingTimeout: Int, accuracy: Int, autoStartOn: Boolean, hfOn: Boolean, elmOn: Boolean) {
        this.accuracy = accuracy
        this.stopTrackingTimeout = stopTrackingTimeout
        this.isAutoStartOn = autoStartOn
        this.isHfOn = hfOn
        this.isElmOn = elmOn
        this.isAdOn = false
    }

    /**
     * Sets the recording accuracy level (default is [accuracyHigh]).
     */
    fun accuracy(accuracy: Int): Settings{
        // Any Int is stored as given; nothing checks it against the named levels.
        this.accuracy = accuracy
        return this
    }

    /**
     * Sets the stopping delay (default is [stopTrackingTimeHigh]).
     */
    fun stopTrackingTimeout(stopTrackingTimeout: Int): Settings{
        this.stopTrackingTimeout = stopTrackingTimeout
        return this
    }
    /**
     * @param autoStartOn whether recording should be started automatically (default is true)
     */
    fun autoStartOn(autoStartOn: Boolean): Settings{
        this.isAutoStartOn = autoStartOn
        return this
    }

    /**
     * @param hfOn whether high frequency data should be recorded (default is false)
     */
    fun hfOn(hfOn: Boolean): Settings{
        this.isHfOn = hfOn
        return this
    }

    /**
     * @param elmOn whether the elm protocol should be used (default is false)
     */
    fun elmOn(elmOn: Boolean): Settings{
        this.isElmOn = elmOn
        return this
    }

    /**
     * @param adOn whether the auto discovery protocol should be used (default is false)
     */
    fun adOn(adOn: Boolean): Settings{
        this.isAdOn = adOn
        return this
    }

    override fun toString(): String {
        return "Settings(accuracy=$accuracy, stopTrackingTimeout=$stopTrackingTimeout, isAutoStartOn=$isAutoStartOn, isHfOn=$isHfOn, isElmOn=$isElmOn, isAdOn=$isAdOn)"
    }

    /**
     * Has no effect; it only returns this so existing call chains still compile.
     */
    @Deprecated("will be removed in Jan 2021")
    fun isSensorFull(isSensorFull: Boolean): Settings {
        return this
    }


    /**
     * A smaller accuracy value is the higher level: High is 100, Normal 300, Low 500.
     */
    companion object{
        /**
         * Low [accuracy] level.
         */
        @JvmStatic
        val accuracyLow = 500

        /**
         * Normal [accuracy] level.
         */
        @JvmStatic
        val accuracyNormal = 300

        /**
         * High [accuracy] level, used by default.
         */
        @JvmStatic
        val accuracyHigh = 100


        /**
         * Low [stopTrackingTimeout] level.
         */
        @JvmStatic
        val stopTrackingTimeLow = 1

        /**
         * Normal [stopTrackingTimeout] level.
         */
        @JvmStatic
        val stopTrackingTimeNormal = 3

        /**
         * High [stopTrackingTimeout] level, used by default.
         */
        @JvmStatic
        val stopTrackingTimeHigh = 5
    }
}
