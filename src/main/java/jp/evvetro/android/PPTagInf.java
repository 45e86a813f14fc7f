package jp.evvetro.android;

/**
 * A tag that asks for a notice. The notice list is read from the tag's folder; a tag with an
 * event reads the event's list.
 */
public interface PPTagInf {

    String getTagId();

    String getTargetTagDir();

    String getEvent();

    PPElementInf getElement();
}
