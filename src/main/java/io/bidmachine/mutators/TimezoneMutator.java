/*
 * Computes the client's local time-of-day features from the record's "ts" and a timezone name. The
 * name is picked from "timezone", then "tz_name", then "tz_mostfrequent", and is stored as
 * "tz_name_union". TimeUtils.convertToLocal shifts the timestamp, and the hour, minute, second,
 * seconds-of-day, weekday and a sine/cosine pair are read from the result. When no local time
 * comes back, every time feature is written as null, so the same keys always appear.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;
import io.bidmachine.utils.DateUtils;
import io.bidmachine.utils.StringUtils;
import io.bidmachine.utils.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Set;

// Derives the client's local time features from the event timestamp and the best known timezone
public class TimezoneMutator extends BaseMutator implements Mutator {
    public TimezoneMutator(String aID) {
        super(aID);
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) throws MutatorException {
        // Stopped records pass through untouched: they may lack the lookup's fields.
        if (aFeatureRecord.isStopped()) {
            return aFeatureRecord;
        }

        String timezone = (String) aFeatureRecord.get("timezone");
        String tzMostFrequent = (String) aFeatureRecord.get("tz_mostfrequent");
        String tzName = (String) aFeatureRecord.get("tz_name");
        String tzNameUnion = StringUtils.coalesce(timezone, tzName, tzMostFrequent);
        aFeatureRecord.put("tz_name_union", tzNameUnion);
        Instant ts = DateUtils.getInstant(aFeatureRecord.get("ts"));
        Instant clientTs = TimeUtils.convertToLocal(ts, tzNameUnion);

        if (clientTs != null) {
            // Whole seconds are divided by 3600.0, so a 19800-second shift gives 5.5 hours.
            aFeatureRecord.put("client_hours_diff", Duration.between(ts, clientTs).getSeconds() / 3600.0);
            ZonedDateTime clientDateTime = clientTs.atZone(TimeUtils.UTCZoneOffset);
            int h = clientDateTime.getHour();

            aFeatureRecord.put("client_h", h);
            int m = clientDateTime.getMinute();
            aFeatureRecord.put("client_m", m);
            int s = clientDateTime.getSecond();
            aFeatureRecord.put("client_s", s);
            int client_s_day = h * 3600 + m * 60 + s;
            aFeatureRecord.put("client_s_day", client_s_day);
            // DayOfWeek numbers run from 1 (Monday) to 7 (Sunday), so this stores 0 to 6 with
            // Monday as 0.
            aFeatureRecord.put("client_dow", clientDateTime.getDayOfWeek().getValue() - 1);
            // Maps seconds-of-day onto a circle so that 23:59:59 and 00:00:00 end up close
            // together; 06:00 gives 21600 seconds, v = π/2, sin 1 and cos about 0.
            double v = 2.0 * Math.PI * client_s_day / 86400.0;
            aFeatureRecord.put("client_s_day_sin", Math.sin(v));
            aFeatureRecord.put("client_s_day_cos", Math.cos(v));
        } else {
            aFeatureRecord.put("client_hours_diff", null);
            aFeatureRecord.put("client_h", null);
            aFeatureRecord.put("client_m", null);
            aFeatureRecord.put("client_s", null);
            aFeatureRecord.put("client_s_day", null);
            aFeatureRecord.put("client_dow", null);
            aFeatureRecord.put("client_s_day_sin", null);
            aFeatureRecord.put("client_s_day_cos", null);
        }
        return aFeatureRecord;
    }

    @Override
    public Set<String> infoCalcFeatures() {
        return Set.of(
                "tz_name_union", "client_hours_diff",
                "client_h", "client_m", "client_s", "client_s_day", "client_dow", "client_s_day_sin", "client_s_day_cos");
    }

    @Override
    public Set<String> infoInputFeatures() {
        return Set.of("ts", "timezone", "tz_name", "tz_mostfrequent");
    }
}
