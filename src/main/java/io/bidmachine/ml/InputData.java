/*
 * Holds the 74 values of one input record and exposes them as a map keyed by field name. The
 * values are request and user identifiers, per-session counters and sums paired under inter and
 * rewarded names, device and location attributes, ecpm maps, demandstats arrays and seven-day ust
 * loss-price figures. A record comes either from the public constructor, which takes each value
 * positionally, or from Builder, whose setters store each value and record its key so build()
 * refuses a record where any field was never set. getMap() builds the map on first call and caches
 * it, while build() hands the builder's key map to the new record through setMap(). The map keys,
 * the private field names and _NUMBER_OF_FIELDS must stay in step, and getPrivateFields() reads
 * the field names by reflection to report which keys a builder lacks.
 */
package io.bidmachine.ml;

import io.bidmachine.utils.BugInOurCode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The class declares no per-field getters, so getMap() is how the values are read back. Field
 * names double as map keys and as the names getPrivateFields() reports, so renaming a field means
 * renaming its getMap() key and its Builder setter key too.
 */
public class InputData {

  // private fields: - they have to exist (even if null)
  private String sourceRequestId;
  private String adt;
  private String ifa;
  private String ifv;
  /**
   * A primitive boolean, so unlike the boxed fields around it this one can never be null; getMap()
   * stores it boxed as a Boolean.
   */
  private boolean postbid;
  private String mediationMode;
  /**
   * Boxed Long rather than long, so an absent value can be carried as null; the same holds for the
   * Integer, Long, Double and Float fields below, and a null field still produces its key in
   * getMap().
   */
  private Long seller_id;
  private String user_id;
  /**
   * Stored as the given Instant object; Instant is immutable, so the caller cannot change it after
   * construction.
   */
  private Instant ts;

  // vital session information:
  private Integer session_depth_inter;
  private Integer session_impressions_inter;
  private Integer session_depth_rewarded;
  private Integer session_impressions_rewarded;

  /**
   * Kept as boxed Long values; nothing in this class relates sessionStart to lastActivity or
   * checks their order.
   */
  private Long sessionStart;
  private Long lastActivity;
  /**
   * Arrays are held by reference: the constructor and Builder store the caller's array itself, so
   * later writes to that array show up in this record and in its map.
   */
  private long[] adRequestTimestamps_inter;
  private long[] adRequestTimestamps_rewarded;
  /**
   * Counts and cumulative sums come in inter/rewarded pairs; the class keeps each member as an
   * independent value and does not check that counts and sums agree.
   */
  private Integer bid_count_inter_sess;
  private Integer bid_count_rewarded_sess;
  private Integer bid_win_count_inter_sess;
  private Integer bid_win_count_rewarded_sess;
  private Integer bid_loss_count_inter_sess;
  private Integer bid_loss_count_rewarded_sess;
  private Integer lurl_count_inter_sess;
  private Integer lurl_count_rewarded_sess;
  private Integer nurl_count_inter_sess;
  private Integer nurl_count_rewarded_sess;
  private Double nurl_cumsum_spend_inter_sess;
  private Double nurl_cumsum_spend_rewarded_sess;
  private Double lurl_cumsum_lossPrice_inter_sess;
  private Double lurl_cumsum_lossPrice_rewarded_sess;
  private Double bid_win_cumsum_clearPrice_inter_sess;
  private Double bid_win_cumsum_clearPrice_rewarded_sess;

  private String bundle;
  private String make;
  private String model;
  private String os;
  private String mediationStackId;
  private String sdk;
  private String sdkver;
  private Long sessionduration;
  private Integer devicetype;
  private Integer totaldisk;
  private Integer diskspace;
  private Long totalmem;
  private Long freemem;
  /**
   * An array of strings, held by reference like the long arrays above.
   */
  private String[] inputlanguage;
  private String timezone;
  private String cpuname;
  private String cpuvendor;
  private String gpuname;
  private String gpuvendor;
  private String lang;
  private String carrier;
  private Integer contype;
  private String hwv;
  private String country;
  private String region;
  private String city;
  private String zip;
  private Double originalFloor;
  /**
   * Declared as HashMap, not Map, so the constructor and Builder accept only HashMap instances;
   * the map is stored as given and its String-to-Object contents are not inspected.
   */
  private HashMap<String, Object> ecpm_inter;
  private HashMap<String, Object> ecpm_rewarded;
  private String auctionCategory;
  private String dc;

  /**
   * Two-dimensional long arrays, held by reference; the class puts no limit on the number of rows
   * or their lengths, and rows may differ in length.
   */
  private long[][] demandstats_inter;
  private long[][] demandstats_rewarded;

  // UST statistics for the past seven days:
  private Float ust_loss_price_mean_7d;
  private Float ust_loss_price_min_7d;
  private Float ust_loss_price_max_7d;
  private Float ust_loss_price_kurtosis_7d;
  private Float ust_loss_price_quantile_20_7d;
  private Float ust_loss_price_quantile_50_7d;
  private Float ust_loss_price_quantile_80_7d;

  /**
   * Must equal both the number of keys getMap() writes and the number of private fields without a
   * leading underscore; with 74 data fields both checks pass, but adding a field without raising
   * this to 75 makes getMap() throw BugInOurCode and makes build() reject every builder.
   */
  private final static int _NUMBER_OF_FIELDS = 74;

  /**
   * Takes each value positionally in the order the fields are declared, except that
   * demandstats_inter and demandstats_rewarded come before auctionCategory and dc. Builder.build()
   * passes its fields in this same order, and _map is left null here until getMap() or setMap()
   * fills it.
   */
  public InputData(String sourceRequestId, String adt, String ifa, String ifv,
                   boolean postbid, String mediationMode, Long seller_id, String user_id, Instant ts,
                   Integer session_depth_inter, Integer session_impressions_inter, Integer session_depth_rewarded,
                   Integer session_impressions_rewarded, Long sessionStart, Long lastActivity,
                   long[] adRequestTimestamps_inter, long[] adRequestTimestamps_rewarded,
                   Integer bid_count_inter_sess, Integer bid_count_rewarded_sess,
                   Integer bid_win_count_inter_sess, Integer bid_win_count_rewarded_sess,
                   Integer bid_loss_count_inter_sess, Integer bid_loss_count_rewarded_sess,
                   Integer lurl_count_inter_sess, Integer lurl_count_rewarded_sess,
                   Integer nurl_count_inter_sess, Integer nurl_count_rewarded_sess,
                   Double nurl_cumsum_spend_inter_sess, Double nurl_cumsum_spend_rewarded_sess,
                   Double lurl_cumsum_lossPrice_inter_sess, Double lurl_cumsum_lossPrice_rewarded_sess,
                   Double bid_win_cumsum_clearPrice_inter_sess, Double bid_win_cumsum_clearPrice_rewarded_sess,
                   String bundle, String make, String model, String os, String mediationStackId, String sdk, String sdkver,
                   Long sessionduration, Integer devicetype, Integer totaldisk, Integer diskspace, Long totalmem,
                   Long freemem, String[] inputlanguage, String timezone, String cpuname, String cpuvendor,
                   String gpuname, String gpuvendor, String lang, String carrier, Integer contype, String hwv,
                   String country, String region, String city, String zip, Double originalFloor,
                   HashMap<String, Object> ecpm_inter, HashMap<String, Object> ecpm_rewarded,
                   long[][] demandstats_inter, long[][] demandstats_rewarded, String auctionCategory, String dc,
                   Float ust_loss_price_mean_7d, Float ust_loss_price_min_7d,
                   Float ust_loss_price_max_7d, Float ust_loss_price_kurtosis_7d,
                   Float ust_loss_price_quantile_20_7d, Float ust_loss_price_quantile_50_7d,
                   Float ust_loss_price_quantile_80_7d) {
    // Each assignment stores a reference or a primitive as given, with no null checks, so any
    // object field may end up null.
    this.sourceRequestId = sourceRequestId;
    this.adt = adt;
    this.ifa = ifa;
    this.ifv = ifv;
    this.postbid = postbid;
    this.mediationMode = mediationMode;
    this.seller_id = seller_id;
    this.user_id = user_id;
    this.ts = ts;
    this.session_depth_inter = session_depth_inter;
    this.session_impressions_inter = session_impressions_inter;
    this.session_depth_rewarded = session_depth_rewarded;
    this.session_impressions_rewarded = session_impressions_rewarded;
    this.sessionStart = sessionStart;
    this.lastActivity = lastActivity;
    this.adRequestTimestamps_inter = adRequestTimestamps_inter;
    this.adRequestTimestamps_rewarded = adRequestTimestamps_rewarded;
    this.bid_count_inter_sess = bid_count_inter_sess;
    this.bid_count_rewarded_sess = bid_count_rewarded_sess;
    this.bid_win_count_inter_sess = bid_win_count_inter_sess;
    this.bid_win_count_rewarded_sess = bid_win_count_rewarded_sess;
    this.bid_loss_count_inter_sess = bid_loss_count_inter_sess;
    this.bid_loss_count_rewarded_sess = bid_loss_count_rewarded_sess;
    this.lurl_count_inter_sess = lurl_count_inter_sess;
    this.lurl_count_rewarded_sess = lurl_count_rewarded_sess;
    this.nurl_count_inter_sess = nurl_count_inter_sess;
    this.nurl_count_rewarded_sess = nurl_count_rewarded_sess;
    this.nurl_cumsum_spend_inter_sess = nurl_cumsum_spend_inter_sess;
    this.nurl_cumsum_spend_rewarded_sess = nurl_cumsum_spend_rewarded_sess;
    this.lurl_cumsum_lossPrice_inter_sess = lurl_cumsum_lossPrice_inter_sess;
    this.lurl_cumsum_lossPrice_rewarded_sess = lurl_cumsum_lossPrice_rewarded_sess;
    this.bid_win_cumsum_clearPrice_inter_sess = bid_win_cumsum_clearPrice_inter_sess;
    this.bid_win_cumsum_clearPrice_rewarded_sess = bid_win_cumsum_clearPrice_rewarded_sess;
    this.bundle = bundle;
    this.make = make;
    this.model = model;
    this.os = os;
    this.mediationStackId = mediationStackId;
    this.sdk = sdk;
    this.sdkver = sdkver;
    this.sessionduration = sessionduration;
    this.devicetype = devicetype;
    this.totaldisk = totaldisk;
    this.diskspace = diskspace;
    this.totalmem = totalmem;
    this.freemem = freemem;
    this.inputlanguage = inputlanguage;
    this.timezone = timezone;
    this.cpuname = cpuname;
    this.cpuvendor = cpuvendor;
    this.gpuname = gpuname;
    this.gpuvendor = gpuvendor;
    this.lang = lang;
    this.carrier = carrier;
    this.contype = contype;
    this.hwv = hwv;
    this.country = country;
    this.region = region;
    this.city = city;
    this.zip = zip;
    this.originalFloor = originalFloor;
    this.ecpm_inter = ecpm_inter;
    this.ecpm_rewarded = ecpm_rewarded;
    this.demandstats_inter = demandstats_inter;
    this.demandstats_rewarded = demandstats_rewarded;
    this.auctionCategory = auctionCategory;
    this.dc = dc;

    this.ust_loss_price_mean_7d = ust_loss_price_mean_7d;
    this.ust_loss_price_min_7d = ust_loss_price_min_7d;
    this.ust_loss_price_max_7d = ust_loss_price_max_7d;
    this.ust_loss_price_kurtosis_7d = ust_loss_price_kurtosis_7d;
    this.ust_loss_price_quantile_20_7d = ust_loss_price_quantile_20_7d;
    this.ust_loss_price_quantile_50_7d = ust_loss_price_quantile_50_7d;
    this.ust_loss_price_quantile_80_7d = ust_loss_price_quantile_80_7d;
  }

  /**
   * Cache for getMap(); null until getMap() builds it or setMap() supplies one. The leading
   * underscore keeps it out of getPrivateFields(), so it is not counted among the 74 data fields.
   */
  private Map<String, Object> _map = null;

  /**
   * Returns the cached map if present; otherwise builds one entry per data field, with the field
   * name as key and the field's value as value, checks the entry count, caches the map and returns
   * it. Example: a record constructed with bundle set to null still yields a map of 74 entries,
   * one of them bundle mapped to null.
   */
  public Map<String, Object> getMap() {
    if (_map == null) {
      // HashMap accepts null values, so a null field still adds its key and counts toward the size
      // check below.
      _map = new HashMap<String, Object>();
      _map.put("sourceRequestId", this.sourceRequestId);
      _map.put("adt", this.adt);
      _map.put("ifa", this.ifa);
      _map.put("ifv", this.ifv);
      // The primitive postbid is autoboxed to Boolean here.
      _map.put("postbid", this.postbid);
      _map.put("mediationMode", this.mediationMode);
      _map.put("seller_id", this.seller_id);
      _map.put("user_id", this.user_id);
      _map.put("ts", this.ts);
      _map.put("session_depth_inter", this.session_depth_inter);
      _map.put("session_impressions_inter", this.session_impressions_inter);
      _map.put("session_depth_rewarded", this.session_depth_rewarded);
      _map.put("session_impressions_rewarded", this.session_impressions_rewarded);
      _map.put("sessionStart", this.sessionStart);
      _map.put("lastActivity", this.lastActivity);
      _map.put("adRequestTimestamps_inter", this.adRequestTimestamps_inter);
      _map.put("adRequestTimestamps_rewarded", this.adRequestTimestamps_rewarded);
      _map.put("bid_count_inter_sess", this.bid_count_inter_sess);
      _map.put("bid_count_rewarded_sess", this.bid_count_rewarded_sess);
      _map.put("bid_win_count_inter_sess", this.bid_win_count_inter_sess);
      _map.put("bid_win_count_rewarded_sess", this.bid_win_count_rewarded_sess);
      _map.put("bid_loss_count_inter_sess", this.bid_loss_count_inter_sess);
      _map.put("bid_loss_count_rewarded_sess", this.bid_loss_count_rewarded_sess);
      _map.put("lurl_count_inter_sess", this.lurl_count_inter_sess);
      _map.put("lurl_count_rewarded_sess", this.lurl_count_rewarded_sess);
      _map.put("nurl_count_inter_sess", this.nurl_count_inter_sess);
      _map.put("nurl_count_rewarded_sess", this.nurl_count_rewarded_sess);
      _map.put("nurl_cumsum_spend_inter_sess", this.nurl_cumsum_spend_inter_sess);
      _map.put("nurl_cumsum_spend_rewarded_sess", this.nurl_cumsum_spend_rewarded_sess);
      _map.put("lurl_cumsum_lossPrice_inter_sess", this.lurl_cumsum_lossPrice_inter_sess);
      _map.put("lurl_cumsum_lossPrice_rewarded_sess", this.lurl_cumsum_lossPrice_rewarded_sess);
      _map.put("bid_win_cumsum_clearPrice_inter_sess", this.bid_win_cumsum_clearPrice_inter_sess);
      _map.put("bid_win_cumsum_clearPrice_rewarded_sess", this.bid_win_cumsum_clearPrice_rewarded_sess);
      _map.put("bundle", this.bundle);
      _map.put("make", this.make);
      _map.put("model", this.model);
      _map.put("os", this.os);
      _map.put("mediationStackId", this.mediationStackId);
      _map.put("sdk", this.sdk);
      _map.put("sdkver", this.sdkver);
      _map.put("sessionduration", this.sessionduration);
      _map.put("devicetype", this.devicetype);
      _map.put("totaldisk", this.totaldisk);
      _map.put("diskspace", this.diskspace);
      _map.put("totalmem", this.totalmem);
      _map.put("freemem", this.freemem);
      _map.put("inputlanguage", this.inputlanguage);
      _map.put("timezone", this.timezone);
      _map.put("cpuname", this.cpuname);
      _map.put("cpuvendor", this.cpuvendor);
      _map.put("gpuname", this.gpuname);
      _map.put("gpuvendor", this.gpuvendor);
      _map.put("lang", this.lang);
      _map.put("carrier", this.carrier);
      _map.put("contype", this.contype);
      _map.put("hwv", this.hwv);
      _map.put("country", this.country);
      _map.put("region", this.region);
      _map.put("city", this.city);
      _map.put("zip", this.zip);
      _map.put("originalFloor", this.originalFloor);
      _map.put("ecpm_inter", this.ecpm_inter);
      _map.put("ecpm_rewarded", this.ecpm_rewarded);
      _map.put("demandstats_inter", this.demandstats_inter);
      _map.put("demandstats_rewarded", this.demandstats_rewarded);
      _map.put("auctionCategory", this.auctionCategory);
      _map.put("dc", this.dc);
      _map.put("ust_loss_price_mean_7d", this.ust_loss_price_mean_7d);
      _map.put("ust_loss_price_min_7d", this.ust_loss_price_min_7d);
      _map.put("ust_loss_price_max_7d", this.ust_loss_price_max_7d);
      _map.put("ust_loss_price_kurtosis_7d", this.ust_loss_price_kurtosis_7d);
      _map.put("ust_loss_price_quantile_20_7d", this.ust_loss_price_quantile_20_7d);
      _map.put("ust_loss_price_quantile_50_7d", this.ust_loss_price_quantile_50_7d);
      _map.put("ust_loss_price_quantile_80_7d", this.ust_loss_price_quantile_80_7d);

      // A repeated key overwrites an earlier entry and leaves the map short, and a missing or
      // extra put changes the size too, so this catches keys falling out of step with the fields.
      // Example: if two puts used the key city, the map would hold 73 entries and this throws. A
      // misspelt key still adds one entry, so the check does not catch it.
      if (_map.size() != _NUMBER_OF_FIELDS) {
        // The message states the expected count and the actual size, for example 74 and 73.
        throw new BugInOurCode(
                "There has to be " + _NUMBER_OF_FIELDS + " fields in InputData.getMap(). There are " + _map.size() + "."
        );
      }
    }
    // Returns the cached map itself, not a copy, so a caller that adds or removes entries changes
    // what every later getMap() call returns; the fields are not updated by such changes.
    return _map;
  } // getMap()

  /**
   * Replaces the cached map without any size or key check; getMap() then returns this map as-is
   * and does not rebuild from the fields while it is non-null. Passing null makes the next
   * getMap() rebuild the map from the fields.
   */
  public void setMap(Map<String, Object> map) {
    this._map = map;
  }

  /**
   * Lists the names of the data fields by reflection, which Builder.build() uses to work out which
   * setters were never called. Private static fields pass the private test too, so the constant's
   * leading underscore is what keeps it out.
   */
  public static List<String> getPrivateFields() {
    // getDeclaredFields() covers only fields declared in InputData itself, not those of the nested
    // Builder or of superclasses, and returns them in no particular order, so the list order
    // should not be relied on.
    Field[] fields = InputData.class.getDeclaredFields();
    ArrayList<String> result = new ArrayList<String>();
    for (Field field : fields) {
      // Non-private fields are left out, so a data field made public or package-private would no
      // longer be reported as missing by build().
      if (Modifier.isPrivate(field.getModifiers())) {
        // The underscore prefix separates bookkeeping members (_map, _NUMBER_OF_FIELDS) from data
        // fields; a new data field must not start with an underscore or it drops out of this list.
        if (!field.getName().startsWith("_")) {
          result.add(field.getName());
        }
      }
    }
    // A fresh ArrayList on each call, so callers may modify it; build() copies it into a HashSet
    // in any case.
    return result;
  }

  /**
   * Each call returns a new Builder with an empty key map, so builders share no recorded keys.
   */
  public static Builder builder() {
    return new Builder();
  }

  // Every field has to be set on the builder, even if only to null.
  public static final class Builder {

    // private fields: - they have to exist (even if null)
    private String sourceRequestId;
    /**
     * Mirrors the InputData fields one for one; these hold values until build() passes them to the
     * constructor, while _map below records which of them were set.
     */
    private String adt;
    private String ifa;
    private String ifv;
    /**
     * Defaults to false, but that default does not count as set: only calling postbid() records
     * its key, so build() rejects a builder where postbid() was skipped.
     */
    private boolean postbid;
    private String mediationMode;
    private Long seller_id;
    private String user_id;
    private Instant ts;

    // vital session information:
    private Integer session_depth_inter;
    private Integer session_impressions_inter;
    private Integer session_depth_rewarded;
    private Integer session_impressions_rewarded;

    private Long sessionStart;
    private Long lastActivity;
    private long[] adRequestTimestamps_inter;
    private long[] adRequestTimestamps_rewarded;
    private Integer bid_count_inter_sess;
    private Integer bid_count_rewarded_sess;
    private Integer bid_win_count_inter_sess;
    private Integer bid_win_count_rewarded_sess;
    private Integer bid_loss_count_inter_sess;
    private Integer bid_loss_count_rewarded_sess;
    private Integer lurl_count_inter_sess;
    private Integer lurl_count_rewarded_sess;
    private Integer nurl_count_inter_sess;
    private Integer nurl_count_rewarded_sess;
    private Double nurl_cumsum_spend_inter_sess;
    private Double nurl_cumsum_spend_rewarded_sess;
    private Double lurl_cumsum_lossPrice_inter_sess;
    private Double lurl_cumsum_lossPrice_rewarded_sess;
    private Double bid_win_cumsum_clearPrice_inter_sess;
    private Double bid_win_cumsum_clearPrice_rewarded_sess;

    private String bundle;
    private String make;
    private String model;
    private String os;
    private String mediationStackId;
    private String sdk;
    private String sdkver;
    private Long sessionduration;
    private Integer devicetype;
    private Integer totaldisk;
    private Integer diskspace;
    private Long totalmem;
    private Long freemem;
    private String[] inputlanguage;
    private String timezone;
    private String cpuname;
    private String cpuvendor;
    private String gpuname;
    private String gpuvendor;
    private String lang;
    private String carrier;
    private Integer contype;
    private String hwv;
    private String country;
    private String region;
    private String city;
    private String zip;
    private Double originalFloor;
    private HashMap<String, Object> ecpm_inter;
    private HashMap<String, Object> ecpm_rewarded;
    private long[][] demandstats_inter;
    private long[][] demandstats_rewarded;

    private String auctionCategory;
    private String dc;

    // UST statistics for the past seven days:
    private Float ust_loss_price_mean_7d;
    private Float ust_loss_price_min_7d;
    private Float ust_loss_price_max_7d;
    private Float ust_loss_price_kurtosis_7d;
    private Float ust_loss_price_quantile_20_7d;
    private Float ust_loss_price_quantile_50_7d;
    private Float ust_loss_price_quantile_80_7d;

    /**
     * Records each key set through a setter; its size is what build() compares with
     * _NUMBER_OF_FIELDS, and this same map object becomes the built InputData's cached map.
     * Setters only put into it, so a builder's count of set keys never shrinks.
     */
    private final Map<String, Object> _map = new HashMap<String, Object>();

    /**
     * Each setter follows the same steps: record the key with its value in _map, store the value
     * in the matching field, and return this for chaining. Calling a setter twice keeps the key
     * count unchanged, and the last value wins in both places. Example: sourceRequestId("a") then
     * sourceRequestId(null) leaves one key mapped to null and a null field.
     */
    public Builder sourceRequestId(String value) {
      this._map.put("sourceRequestId", value);
      this.sourceRequestId = value;
      return this;
    }

    public Builder adt(String value) {
      this._map.put("adt", value);
      this.adt = value;
      return this;
    }

    public Builder ifa(String value) {
      this._map.put("ifa", value);
      this.ifa = value;
      return this;
    }

    public Builder ifv(String value) {
      this._map.put("ifv", value);
      this.ifv = value;
      return this;
    }

    /**
     * The boolean is autoboxed into _map, so the built record's map holds a Boolean for postbid
     * just as getMap() would produce.
     */
    public Builder postbid(boolean value) {
      this._map.put("postbid", value);
      this.postbid = value;
      return this;
    }

    public Builder mediationMode(String value) {
      this._map.put("mediationMode", value);
      this.mediationMode = value;
      return this;
    }

    public Builder seller_id(Long value) {
      this._map.put("seller_id", value);
      this.seller_id = value;
      return this;
    }

    public Builder user_id(String value) {
      this._map.put("user_id", value);
      this.user_id = value;
      return this;
    }

    public Builder ts(Instant value) {
      this._map.put("ts", value);
      this.ts = value;
      return this;
    }

    public Builder session_depth_inter(Integer value) {
      this._map.put("session_depth_inter", value);
      this.session_depth_inter = value;
      return this;
    }

    public Builder session_impressions_inter(Integer value) {
      this._map.put("session_impressions_inter", value);
      this.session_impressions_inter = value;
      return this;
    }

    public Builder session_depth_rewarded(Integer value) {
      this._map.put("session_depth_rewarded", value);
      this.session_depth_rewarded = value;
      return this;
    }

    public Builder session_impressions_rewarded(Integer value) {
      this._map.put("session_impressions_rewarded", value);
      this.session_impressions_rewarded = value;
      return this;
    }

    public Builder sessionStart(Long value) {
      this._map.put("sessionStart", value);
      this.sessionStart = value;
      return this;
    }

    public Builder lastActivity(Long value) {
      this._map.put("lastActivity", value);
      this.lastActivity = value;
      return this;
    }

    /**
     * The caller's array is stored in both _map and the field, so after build() the record's field
     * and its map value are the same array object.
     */
    public Builder adRequestTimestamps_inter(long[] value) {
      this._map.put("adRequestTimestamps_inter", value);
      this.adRequestTimestamps_inter = value;
      return this;
    }

    public Builder adRequestTimestamps_rewarded(long[] value) {
      this._map.put("adRequestTimestamps_rewarded", value);
      this.adRequestTimestamps_rewarded = value;
      return this;
    }

    public Builder bid_count_inter_sess(Integer value) {
      this._map.put("bid_count_inter_sess", value);
      this.bid_count_inter_sess = value;
      return this;
    }

    public Builder bid_count_rewarded_sess(Integer value) {
      this._map.put("bid_count_rewarded_sess", value);
      this.bid_count_rewarded_sess = value;
      return this;
    }

    public Builder bid_win_count_inter_sess(Integer value) {
      this._map.put("bid_win_count_inter_sess", value);
      this.bid_win_count_inter_sess = value;
      return this;
    }

    public Builder bid_win_count_rewarded_sess(Integer value) {
      this._map.put("bid_win_count_rewarded_sess", value);
      this.bid_win_count_rewarded_sess = value;
      return this;
    }

    public Builder bid_loss_count_inter_sess(Integer value) {
      this._map.put("bid_loss_count_inter_sess", value);
      this.bid_loss_count_inter_sess = value;
      return this;
    }

    public Builder bid_loss_count_rewarded_sess(Integer value) {
      this._map.put("bid_loss_count_rewarded_sess", value);
      this.bid_loss_count_rewarded_sess = value;
      return this;
    }

    public Builder lurl_count_inter_sess(Integer value) {
      this._map.put("lurl_count_inter_sess", value);
      this.lurl_count_inter_sess = value;
      return this;
    }

    public Builder lurl_count_rewarded_sess(Integer value) {
      this._map.put("lurl_count_rewarded_sess", value);
      this.lurl_count_rewarded_sess = value;
      return this;
    }

    public Builder nurl_count_inter_sess(Integer value) {
      this._map.put("nurl_count_inter_sess", value);
      this.nurl_count_inter_sess = value;
      return this;
    }

    public Builder nurl_count_rewarded_sess(Integer value) {
      this._map.put("nurl_count_rewarded_sess", value);
      this.nurl_count_rewarded_sess = value;
      return this;
    }

    public Builder nurl_cumsum_spend_inter_sess(Double value) {
      this._map.put("nurl_cumsum_spend_inter_sess", value);
      this.nurl_cumsum_spend_inter_sess = value;
      return this;
    }

    public Builder nurl_cumsum_spend_rewarded_sess(Double value) {
      this._map.put("nurl_cumsum_spend_rewarded_sess", value);
      this.nurl_cumsum_spend_rewarded_sess = value;
      return this;
    }

    public Builder lurl_cumsum_lossPrice_inter_sess(Double value) {
      this._map.put("lurl_cumsum_lossPrice_inter_sess", value);
      this.lurl_cumsum_lossPrice_inter_sess = value;
      return this;
    }

    public Builder lurl_cumsum_lossPrice_rewarded_sess(Double value) {
      this._map.put("lurl_cumsum_lossPrice_rewarded_sess", value);
      this.lurl_cumsum_lossPrice_rewarded_sess = value;
      return this;
    }

    public Builder bid_win_cumsum_clearPrice_inter_sess(Double value) {
      this._map.put("bid_win_cumsum_clearPrice_inter_sess", value);
      this.bid_win_cumsum_clearPrice_inter_sess = value;
      return this;
    }

    public Builder bid_win_cumsum_clearPrice_rewarded_sess(Double value) {
      this._map.put("bid_win_cumsum_clearPrice_rewarded_sess", value);
      this.bid_win_cumsum_clearPrice_rewarded_sess = value;
      return this;
    }

    public Builder bundle(String value) {
      this._map.put("bundle", value);
      this.bundle = value;
      return this;
    }

    public Builder make(String value) {
      this._map.put("make", value);
      this.make = value;
      return this;
    }

    public Builder model(String value) {
      this._map.put("model", value);
      this.model = value;
      return this;
    }

    public Builder os(String value) {
      this._map.put("os", value);
      this.os = value;
      return this;
    }

    public Builder mediationStackId(String value) {
      this._map.put("mediationStackId", value);
      this.mediationStackId = value;
      return this;
    }

    public Builder sdk(String value) {
      this._map.put("sdk", value);
      this.sdk = value;
      return this;
    }

    public Builder sdkver(String value) {
      this._map.put("sdkver", value);
      this.sdkver = value;
      return this;
    }

    public Builder sessionduration(Long value) {
      this._map.put("sessionduration", value);
      this.sessionduration = value;
      return this;
    }

    public Builder devicetype(Integer value) {
      this._map.put("devicetype", value);
      this.devicetype = value;
      return this;
    }

    public Builder totaldisk(Integer value) {
      this._map.put("totaldisk", value);
      this.totaldisk = value;
      return this;
    }

    public Builder diskspace(Integer value) {
      this._map.put("diskspace", value);
      this.diskspace = value;
      return this;
    }

    public Builder totalmem(Long value) {
      this._map.put("totalmem", value);
      this.totalmem = value;
      return this;
    }

    public Builder freemem(Long value) {
      this._map.put("freemem", value);
      this.freemem = value;
      return this;
    }

    public Builder inputlanguage(String[] value) {
      this._map.put("inputlanguage", value);
      this.inputlanguage = value;
      return this;
    }

    public Builder timezone(String value) {
      this._map.put("timezone", value);
      this.timezone = value;
      return this;
    }

    public Builder cpuname(String value) {
      this._map.put("cpuname", value);
      this.cpuname = value;
      return this;
    }

    public Builder cpuvendor(String value) {
      this._map.put("cpuvendor", value);
      this.cpuvendor = value;
      return this;
    }

    public Builder gpuname(String value) {
      this._map.put("gpuname", value);
      this.gpuname = value;
      return this;
    }

    public Builder gpuvendor(String value) {
      this._map.put("gpuvendor", value);
      this.gpuvendor = value;
      return this;
    }

    public Builder lang(String value) {
      this._map.put("lang", value);
      this.lang = value;
      return this;
    }

    public Builder carrier(String value) {
      this._map.put("carrier", value);
      this.carrier = value;
      return this;
    }

    public Builder contype(Integer value) {
      this._map.put("contype", value);
      this.contype = value;
      return this;
    }

    public Builder hwv(String value) {
      this._map.put("hwv", value);
      this.hwv = value;
      return this;
    }

    public Builder country(String value) {
      this._map.put("country", value);
      this.country = value;
      return this;
    }

    public Builder region(String value) {
      this._map.put("region", value);
      this.region = value;
      return this;
    }

    public Builder city(String value) {
      this._map.put("city", value);
      this.city = value;
      return this;
    }

    public Builder zip(String value) {
      this._map.put("zip", value);
      this.zip = value;
      return this;
    }

    public Builder originalFloor(Double value) {
      this._map.put("originalFloor", value);
      this.originalFloor = value;
      return this;
    }

    /**
     * Only a HashMap is accepted here, matching the field type; a caller holding another Map type
     * has to put its entries into a HashMap first.
     */
    public Builder ecpm_inter(HashMap<String, Object> value) {
      this._map.put("ecpm_inter", value);
      this.ecpm_inter = value;
      return this;
    }

    public Builder ecpm_rewarded(HashMap<String, Object> value) {
      this._map.put("ecpm_rewarded", value);
      this.ecpm_rewarded = value;
      return this;
    }

    /**
     * The same long[][] reference goes into _map and the field; no rows are checked or copied.
     */
    public Builder demandstats_inter(long[][] value) {
      this._map.put("demandstats_inter", value);
      this.demandstats_inter = value;
      return this;
    }

    public Builder demandstats_rewarded(long[][] value) {
      this._map.put("demandstats_rewarded", value);
      this.demandstats_rewarded = value;
      return this;
    }

    public Builder auctionCategory(String value) {
      this._map.put("auctionCategory", value);
      this.auctionCategory = value;
      return this;
    }

    public Builder dc(String value) {
      this._map.put("dc", value);
      this.dc = value;
      return this;
    }

    /**
     * The ust setters record keys exactly like the others; leaving any of the seven unset makes
     * build() name it in its exception message.
     */
    public Builder ust_loss_price_mean_7d(Float value) {
      this._map.put("ust_loss_price_mean_7d", value);
      this.ust_loss_price_mean_7d = value;
      return this;
    }

    public Builder ust_loss_price_min_7d(Float value) {
      this._map.put("ust_loss_price_min_7d", value);
      this.ust_loss_price_min_7d = value;
      return this;
    }

    public Builder ust_loss_price_max_7d(Float value) {
      this._map.put("ust_loss_price_max_7d", value);
      this.ust_loss_price_max_7d = value;
      return this;
    }

    public Builder ust_loss_price_kurtosis_7d(Float value) {
      this._map.put("ust_loss_price_kurtosis_7d", value);
      this.ust_loss_price_kurtosis_7d = value;
      return this;
    }

    public Builder ust_loss_price_quantile_20_7d(Float value) {
      this._map.put("ust_loss_price_quantile_20_7d", value);
      this.ust_loss_price_quantile_20_7d = value;
      return this;
    }

    public Builder ust_loss_price_quantile_50_7d(Float value) {
      this._map.put("ust_loss_price_quantile_50_7d", value);
      this.ust_loss_price_quantile_50_7d = value;
      return this;
    }

    /**
     * A new data field needs its own setter following the same put-then-assign steps, or build()
     * never reaches the required key count.
     */
    public Builder ust_loss_price_quantile_80_7d(Float value) {
      this._map.put("ust_loss_price_quantile_80_7d", value);
      this.ust_loss_price_quantile_80_7d = value;
      return this;
    }

    /**
     * Checks that each data key was recorded, then passes the field values positionally to the
     * constructor and attaches the recorded map as the new record's cached map. The builder can be
     * called again afterwards; each call creates a new InputData that is handed the same _map
     * object.
     */
    public InputData build() {
      // every setter records its key, so a missing key means a field was never set
      if (this._map.size() != _NUMBER_OF_FIELDS) {
        // Example: if every setter except ts and zip was called, _map holds 72 keys; starting from
        // all 74 field names and removing those 72 leaves ts and zip for the message. This works
        // because each setter's key is spelt the same as its field.
        HashSet<String> needed = new HashSet<String>(InputData.getPrivateFields());
        needed.removeAll(_map.keySet());
        // Thrown before the constructor runs, so no InputData is created from a builder with unset
        // fields.
        throw new IllegalArgumentException(
                "InputData must have " + _NUMBER_OF_FIELDS + " fields." +
                        " You missed to set these: " + needed
        );
      }
      // Arguments follow the constructor's order, including demandstats_inter and
      // demandstats_rewarded before auctionCategory and dc; several neighbouring parameters share
      // a type, so two swapped arguments here would still compile and exchange the values.
      InputData result = new InputData(
              this.sourceRequestId, this.adt, this.ifa, this.ifv,
              this.postbid, this.mediationMode, this.seller_id, this.user_id, this.ts,
              this.session_depth_inter, this.session_impressions_inter, this.session_depth_rewarded,
              this.session_impressions_rewarded, this.sessionStart, this.lastActivity,
              this.adRequestTimestamps_inter, this.adRequestTimestamps_rewarded,
              this.bid_count_inter_sess, this.bid_count_rewarded_sess,
              this.bid_win_count_inter_sess, this.bid_win_count_rewarded_sess, this.bid_loss_count_inter_sess,
              this.bid_loss_count_rewarded_sess, this.lurl_count_inter_sess, this.lurl_count_rewarded_sess,
              this.nurl_count_inter_sess, this.nurl_count_rewarded_sess, this.nurl_cumsum_spend_inter_sess,
              this.nurl_cumsum_spend_rewarded_sess, this.lurl_cumsum_lossPrice_inter_sess,
              this.lurl_cumsum_lossPrice_rewarded_sess, this.bid_win_cumsum_clearPrice_inter_sess,
              this.bid_win_cumsum_clearPrice_rewarded_sess,
              this.bundle, this.make, this.model, this.os, this.mediationStackId, this.sdk, this.sdkver,
              this.sessionduration, this.devicetype, this.totaldisk, this.diskspace, this.totalmem, this.freemem,
              this.inputlanguage, this.timezone, this.cpuname, this.cpuvendor, this.gpuname, this.gpuvendor,
              this.lang, this.carrier, this.contype, this.hwv, this.country, this.region, this.city, this.zip,
              this.originalFloor, this.ecpm_inter, this.ecpm_rewarded, this.demandstats_inter, this.demandstats_rewarded,
              this.auctionCategory, this.dc, this.ust_loss_price_mean_7d, this.ust_loss_price_min_7d,
              this.ust_loss_price_max_7d, this.ust_loss_price_kurtosis_7d, this.ust_loss_price_quantile_20_7d,
              this.ust_loss_price_quantile_50_7d, this.ust_loss_price_quantile_80_7d
      );
      // Hands over the builder's own _map rather than a copy, so getMap() on the result returns it
      // without rebuilding and without running its own size check; later setter calls on this
      // builder change that map as well.
      result.setMap(this._map);
      return result;
    }
  } // Class Builder

} // class
