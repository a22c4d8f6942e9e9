# Sample rules for DSLApp and DSLPerfTest; data.txt feeds them ("asset;sleepMs;{json}" lines).
INIT {
    # the first message runs at debug level; the level from -l is back for the next one
    LOGLEVEL DEBUG;
    limit = 80;
    units = ["C", [1, 2]];
    SYSLOG "rules loaded, limit " + limit;
}

# pump temperature over the last minute, and twice it over 10 s stamped with the message time
TIMESERIES pump.t WINDOW 1 MINUTES;
TIMESERIES scaled WINDOW 10 SECONDS WITH pump.t * 2 AT pump.ts;
pump.avg = AVG(pump.t);
pump.n = COUNT(pump.t);

WHEN <overheat> pump.t > limit FOR 1 SECONDS THEN {
    SEND JSON pump.t, pump.avg TO "cloud" TOPIC "/alarm";
}

WHEN pump.p IN MSG THEN {
    SEND "pressure " + pump.p + " was " + PREV(pump.p) + ", change " + CHANGE(pump.p)
        TO "cloud" TOPIC "/pressure" AS BATCH DEVICE "pump";
}

THROTTLE 1 SECONDS {
    SEND JSON(pump, t, n) TO "cloud" TOPIC "/summary";
}

tag = SUBSTRING(["station-7", 0, 7]) + "/" + REVERSE("pmup") + "/" + ROUND(pump.t);
SYSLOG tag;
