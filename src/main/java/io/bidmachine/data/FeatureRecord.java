/*
 * Holds the named feature values of one record in a CheckedHashMap, along with an optional list of
 * stop messages. Calling stop marks the record as stopped, and getStopInfo joins the messages with
 * "; ". Values are read one by one or as arrays ordered by a collection of names the caller
 * supplies. Both equality and hashCode cover the feature map and the stop messages.
 */
package io.bidmachine.data;

import io.bidmachine.utils.CheckedHashMap;
import io.bidmachine.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class contains a features map for one record, together with
 * optional "stop" information.
 */
public class FeatureRecord {
  // Maps the feature name to the feature value.
  private final CheckedHashMap<String, Object> features;
  /**
   * Stays null until the first stop call, and isStopped tests exactly that, so a record is never
   * stopped with an empty list.
   */
  private List<String> stopInfo;

  public FeatureRecord(Map<String, Object> aFeatures) {
    // A CheckedHashMap argument is kept by reference, so later changes made through either
    // reference affect this record. Any other map is handed to a new CheckedHashMap.
    if (aFeatures instanceof CheckedHashMap) features = (CheckedHashMap<String, Object>)aFeatures;
    else features = new CheckedHashMap<>(aFeatures);
  }
  public boolean isStopped() {
    return stopInfo != null;
  }
  public final void stop(String aMessage) {
    // Messages pile up in call order, so stopping twice keeps both messages.
    if (stopInfo == null) stopInfo = new ArrayList<>();
    stopInfo.add(aMessage);
  }
  public final String getStopInfo() {
    return CollectionUtils.toStr(stopInfo, "; ");
  }
  public Object get(String aFeatureName) {
    return features.get(aFeatureName);
  }
  public boolean containsKey(String aFeatureName) {
    return features.containsKey(aFeatureName);
  }
  public Set<String> getKeys() {
    return features.keySet();
  }
  public Object getOrDefault(String aFeatureName, Object aDefaultValue) {
    return features.getOrDefault(aFeatureName, aDefaultValue);
  }
  public Object put(String aFeatureName, Object aValue) {
    return features.put(aFeatureName, aValue);
  }
  public void put(Map<String, Object> aFeatures) {
    // Entries go through features.put one at a time, so the map's own put rules apply to each
    // entry.
    for (Map.Entry<String, Object> entry : aFeatures.entrySet()) {
      features.put(entry.getKey(), entry.getValue());
    }
  }
  public void putIfNotExists(String aFeatureName, Object aValue) {
    features.putIfNotExists(aFeatureName, aValue);
  }
  public void overwrite(String aFeatureName, Object aValue) {
    features.overwrite(aFeatureName, aValue);
  }
  public void putOrOverwrite(String aFeatureName, Object aValue) {
    features.putOrOverwrite(aFeatureName, aValue);
  }
  public Object[] getObjectValues(Collection<String> aFeatures) {
    Object[] result = new Object[aFeatures.size()];
    int i = 0;
    // Slot i of the result follows the iteration order of the given collection, so pass a List
    // when positions matter.
    for (String key : aFeatures) result[i++] = features.get(key);
    return result;
  }
  public float[] getFloatValues(Collection<String> aFloatFeatures) {
    float[] result = new float[aFloatFeatures.size()];
    int i = 0;
    // Each value is cast to Float and unboxed: a value of another type throws ClassCastException,
    // and a null value throws NullPointerException.
    for (String key : aFloatFeatures) result[i++] = (Float)features.get(key);
    return result;
  }
  public String[] getStringValues(Collection<String> aStringFeatures) {
    String[] result = new String[aStringFeatures.size()];
    int i = 0;
    // Cast only, without conversion, so a non-String value throws ClassCastException.
    for (String key : aStringFeatures) result[i++] = (String)features.get(key);
    return result;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Copying into a TreeMap prints the features sorted by name, so the text doesn't depend on
    // hash order.
    b.append(new TreeMap(features));
    if (stopInfo != null) {
      b.append(", stop info: ");
      b.append(stopInfo);
    }
    return b.toString();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass means a subclass instance never equals a plain FeatureRecord, even when
    // the contents match.
    if (o == null || getClass() != o.getClass()) return false;
    FeatureRecord record = (FeatureRecord) o;
    return Objects.equals(features, record.features) &&
        Objects.equals(stopInfo, record.stopInfo);
  }

  @Override public int hashCode() {
    return Objects.hash(features, stopInfo);
  }

}
