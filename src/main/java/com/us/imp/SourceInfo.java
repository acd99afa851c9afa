/*
 * Holds an ad source URL, an int of type flags and an extra value.
 */
package com.us.imp;

public final class SourceInfo
{
  private String url;
  private int source;
  private int extra;

  /**
   * The ad types the keyword is for are bits 0 to 3 of source.
   */
  public final boolean isNative()
  {
    return (this.source & 0x1) != 0;
  }

  public final boolean isInterstitial() {
    return (this.source & 0x2) != 0;
  }

  public final boolean isVideo() {
    return (this.source & 0x4) != 0;
  }

  public final boolean isSplash() {
    return (this.source & 0x8) != 0;
  }

  public final String getUrl() {
    return this.url;
  }

  public final void setUrl(String url) {
    this.url = url;
  }

  public final int getSource() {
    return this.source;
  }

  public final void setSource(int source) {
    this.source = source;
  }

  public final int getExtra() {
    return this.extra;
  }

  public final void setExtra(int extra) {
    this.extra = extra;
  }

  /**
   * Equality compares only source and url; extra is ignored.
   */
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if ((obj == null) || (getClass() != obj.getClass()))
      return false;
    SourceInfo sourceInfo = (SourceInfo)obj;
    if (sourceInfo.source != this.source)
      return false;
    // A null url on either object makes equals or hashCode throw a NullPointerException.
    return sourceInfo.url.equals(this.url);
  }

  public final int hashCode() {
    // Multiplies source by the URL hash, so source 0 puts every instance in hash 0, which still
    // agrees with equals.
    return this.source * this.url.hashCode();
  }
}
