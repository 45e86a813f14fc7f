/*
 * Keeps tag-level visits in step with individual beacon visits. Each tag on a beacon is matched
 * against the stored tag sessions from readTagSessions. A tag with no session starts a new tag
 * visit. A tag with a session is merged into a sighting, which re-saves the session's
 * comma-separated beacon id list. A session whose listed beacons have all gone ends in a
 * departure. Sibling visits are rebuilt from current beacon sessions (readSessions) and stored
 * beacon data (BeaconStore), and each step ends by broadcasting the tag visit and sending an
 * analytics event through EventSender.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.control.sender.BeaconBroadcaster;
import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.data.model.BeaconTag;
import jp.evvetro.android.store.BeaconStore;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.beacon.BeaconSession;
import jp.evvetro.android.beacon.BeaconTagSession;
import jp.evvetro.android.beaconsession.BeaconDeparture;
import jp.evvetro.android.beaconsession.BeaconTagArrival;
import jp.evvetro.android.beaconsession.BeaconTagDeparture;
import jp.evvetro.android.beaconsession.BeaconTagSighting;
import jp.evvetro.android.beaconsession.SessionBase;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;

public final class BeaconVisitTasks extends SessionFiles {

    /**
     * Builds sighting visits for the tag's other beacons. For each non-null tag whose key differs
     * from beaconId, it looks at every non-empty current session string, parses it, and keeps the
     * sessions whose beacon id equals the tag key. For each of these it loads that beacon's stored
     * data using the three parts from splitSessionId plus the key. It then creates a sighting
     * visit with 0 as the last argument. Unsplittable keys and missing data are skipped, so the
     * list may be empty, and a key matched by two session strings gives two visits.
     */
    private static List<PPiBeaconVisit> collectVisits(Context ctx, List<BeaconTag> tags,
                                                      List<String> sessions, String beaconId) {
        List<PPiBeaconVisit> visits = new ArrayList<>();
        for (BeaconTag tag : tags) {
            if (tag != null && !tag.key.equals(beaconId)) {
                for (String s : sessions) {
                    if (!TextUtils.isEmpty(s)) {
                        BeaconSession session = parseSession(s);
                        if (tag.key.equals(session.getBeaconId())) {
                            String[] keys = splitSessionId(tag.key);
                            if (keys != null) {
                                BeaconData bData = BeaconStore.loadBeaconData(
                                        ctx, keys[0], keys[1], keys[2], tag.key);
                                if (bData != null) {
                                    visits.add(BeaconTagSighting
                                            .createAppleBeaconSightingVisit(bData, session, 0));
                                }
                            }
                        }
                    }
                }
            }
        }
        return visits;
    }

    /**
     * Starts a new tag visit. It wraps the beacon visit for this tag, broadcasts the arrival and
     * saves an arrival session keyed by tag id and beacon id. It then sends an arrive event whose
     * start and last-update times are converted to milliseconds and passed, with the dwell time,
     * as strings. Finally it schedules the beacon depart alarm.
     */
    private static void reportTagVisit(Context ctx, String beaconId,
                                       PPiBeaconTag tag, PPiBeaconVisit visit) {
        PPiBeaconTagVisit tv = BeaconTagArrival.wrapVisitInTagVisit(visit, tag);
        BeaconBroadcaster.sendTagArrive(ctx, tv);
        BeaconTagArrival.saveTagArrivalSession(ctx, tag.getTagId(), beaconId,
                tv.getBeaconTagSessionID(), tv.getStartTime());
        long startMs = DateUtil.toMillis(tv.getStartTime());
        long endMs = DateUtil.toMillis(tv.getLastUpdateTime());
        // The beacon-tagged event is used only when the visit's beacon is a PPPPBeacon; a null
        // visit or any other beacon type sends the plain tagged event.
        if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
            EventSender.sendArriveBeaconTagged(ctx, tag.getTagId(),
                    tv.getBeaconTagSessionID(), String.valueOf(startMs),
                    String.valueOf(endMs), String.valueOf(tv.getDwellTime()));
        } else {
            EventSender.sendArriveTagged(ctx, tag.getTagId(),
                    tv.getBeaconTagSessionID(), String.valueOf(startMs),
                    String.valueOf(endMs), String.valueOf(tv.getDwellTime()));
        }
        AlarmTaskLauncher.scheduleBeaconDepartAlarm(ctx);
    }

    /**
     * Handles an incoming beacon visit. With no stored tag sessions, every tag on the beacon
     * starts a new tag visit. Otherwise each tag either starts one, when no session exists for its
     * id, or is merged into its existing session. visit and its beacon must be non-null and carry
     * a non-null tag list, since getTags is iterated directly.
     */
    public static void processVisit(Context ctx, String beaconId, PPiBeaconVisit visit) {
        List<String> tagSessions = readTagSessions(ctx);
        if (tagSessions == null || tagSessions.size() == 0) {
            reportAllTags(ctx, beaconId, visit);
            return;
        }
        for (PPiBeaconTag tag : visit.getPPiBeacon().getTags()) {
            String ts = findTagSession(tagSessions, tag.getTagId());
            if (TextUtils.isEmpty(ts)) {
                reportTagVisit(ctx, beaconId, tag, visit);
            } else {
                BeaconTagSession tagSession = parseTagSession(ts);
                mergeTagVisit(ctx, tagSession, visit, beaconId, tag);
            }
        }
    }

    /**
     * Checks the given visits against every stored tag session, then runs file recovery for
     * pp_t_session.txt in the session directory; the recovery step runs even when visits is null
     * or empty.
     */
    public static void submitVisits(Context ctx, List<PPiBeaconVisit> visits) {
        if (visits != null && visits.size() > 0) {
            List<String> tagSessions = readTagSessions(ctx);
            if (tagSessions != null && tagSessions.size() != 0) {
                for (String s : tagSessions) {
                    flushVisitsFor(ctx, visits, s);
                }
            }
        }
        String tagSessionDir = FileRecovery.getPath(ctx, "/files/ppsdk2/session/");
        FileRecovery.recover(ctx, "pp_t_session.txt", tagSessionDir);
    }

    /**
     * Decides whether one stored tag session has ended, given a batch of beacon visits. When the
     * tag has stored definitions, a visit counts if its beacon has no tags or carries this tag,
     * and its beacon id is in the session's list. Fewer counted visits than listed ids re-saves
     * the session as a sighting holding the unmatched ids and sends a visit event; an equal count
     * ends the tag visit. Without stored definitions, every visit whose id appears in the list
     * counts, and the tag always departs.
     */
    private static void flushVisitsFor(Context ctx, List<PPiBeaconVisit> visits, String ts) {
        BeaconTagSession tagSession = parseTagSession(ts);
        List<BeaconTag> beaconTags = BeaconStore.loadTags(ctx, tagSession.getTagId());
        if (beaconTags != null && beaconTags.size() != 0) {
            String[] beaconIds = tagSession.getBeaconIds().split(",");
            if (beaconIds != null && beaconIds.length != 0) {
                List<PPiBeaconVisit> filteredVisits = new ArrayList<>();
                List<String> unfilteredIds = new ArrayList<>();
                for (PPiBeaconVisit vv : visits) {
                    if (vv == null) {
                        continue;
                    }
                    if (vv.getPPiBeacon() != null) {
                        boolean kindMatch = false;
                        // A beacon with no tags is treated as matching any tag session.
                        if (vv.getPPiBeacon().getTags() == null ||
                                vv.getPPiBeacon().getTags().size() == 0) {
                            kindMatch = true;
                        } else {
                            for (PPiBeaconTag t : vv.getPPiBeacon().getTags()) {
                                if (t.getTagId().equals(tagSession.getTagId())) {
                                    kindMatch = true;
                                }
                            }
                        }
                        if (kindMatch) {
                            for (String expectedId : beaconIds) {
                                String vvId = vv.getPPiBeacon().getBeaconID();
                                // contains is a substring test on the whole comma-joined string,
                                // while the next line compares complete ids.
                                if (tagSession.getBeaconIds().contains(vvId)) {
                                    if (expectedId.equals(vvId)) {
                                        filteredVisits.add(vv);
                                    } else if (!unfilteredIds.contains(expectedId)) {
                                        // Each id is listed once here. Ids matched by any visit
                                        // are dropped from the list after the loop.
                                        unfilteredIds.add(expectedId);
                                    }
                                }
                            }
                        }
                    }
                }
                // An id becomes unmatched when some visit names a different listed id; removing
                // the ids of kept visits leaves only ids that no visit matched. Example: list
                // "A,B" with visits for A and B gives unfilteredIds [B, A] before this loop and []
                // after it.
                for (PPiBeaconVisit fv : filteredVisits) {
                    unfilteredIds.remove(fv.getPPiBeacon().getBeaconID());
                }
                // The departure tag takes its name and type from the stored definition whose tagId
                // equals the session's tag id.
                BeaconTag ptag = findTagById(beaconTags, tagSession.getTagId());
                PPiBeaconTag pt = new PPiBeaconTag(ptag.tagId, ptag.tagName, ptag.tagType);
                PPiBeaconTagVisit v = BeaconTagDeparture.createTagDepartureVisit(
                        pt, null, filteredVisits, tagSession);
                // Example: list "A,B" with a single visit for A keeps one visit and leaves [B]
                // unmatched, so 2 != 1 and the session is re-saved with [B], the current time and
                // the original start time.
                if (beaconIds.length != filteredVisits.size()) {
                    // When the counts differ but no id is left unmatched, nothing is saved or
                    // sent.
                    if (unfilteredIds.size() > 0) {
                        BeaconTagSighting.saveTagSightingSession(
                                ctx, tagSession.getTagId(), unfilteredIds,
                                tagSession.getTagSessionId(), tagSession.getStartTime(), new Date());
                        long sMs = DateUtil.toMillis(v.getStartTime());
                        long lMs = DateUtil.toMillis(v.getLastUpdateTime());
                        PPiBeaconVisit posv = v.getPpiBeaconVisit();
                        // The event variant follows the beacon of the visit held inside the
                        // departure visit, not the incoming batch.
                        if (posv != null && posv.getPPiBeacon() instanceof PPPPBeacon) {
                            EventSender.sendVisitBeaconTagged(ctx,
                                    pt.getTagId(), v.getBeaconTagSessionID(),
                                    String.valueOf(sMs), String.valueOf(lMs),
                                    String.valueOf(v.getDwellTime()));
                        } else {
                            EventSender.sendVisitTagged(ctx,
                                    pt.getTagId(), v.getBeaconTagSessionID(),
                                    String.valueOf(sMs), String.valueOf(lMs),
                                    String.valueOf(v.getDwellTime()));
                        }
                    }
                } else {
                    reportFinishedVisit(v, ctx);
                }
            }
        } else {
            // No stored tag definitions: the departing tag is built with an empty name and type.
            List<PPiBeaconVisit> filteredVisits = new ArrayList<>();
            for (PPiBeaconVisit v : visits) {
                if (v == null || v.getPPiBeacon() == null) {
                    continue;
                }
                String vId = v.getPPiBeacon().getBeaconID();
                if (tagSession.getBeaconIds().contains(vId)) {
                    filteredVisits.add(v);
                }
            }
            reportFinishedVisit(
                    BeaconTagDeparture.createTagDepartureVisit(
                            new PPiBeaconTag(tagSession.getTagId(), "", ""),
                            null, filteredVisits, tagSession),
                    ctx);
        }
    }

    /**
     * Re-saves the tag session as a sighting with removeId dropped, keeping the session id and
     * start time and stamping the current time. For example, "A,B" minus "B" saves [A]. If no id
     * is left, nothing is saved and the session stays as stored.
     */
    private static void removeBeaconId(Context ctx, BeaconTagSession tagSession, String removeId) {
        List<String> remainIds = new ArrayList<>();
        String whole = tagSession.getBeaconIds();
        for (String bid : whole.split(",")) {
            if (!bid.equals(removeId)) {
                remainIds.add(bid);
            }
        }
        if (remainIds.size() == 0) {
            return;
        }
        BeaconTagSighting.saveTagSightingSession(ctx, tagSession.getTagId(),
                remainIds, tagSession.getTagSessionId(), tagSession.getStartTime(), new Date());
    }

    /**
     * Returns without effect for a null session or one that belongs to another tag. Otherwise it
     * builds a sighting from this visit plus the tag's other beacons that still have a current
     * beacon session, found through collectVisits. It broadcasts the sighting, adds beaconId to
     * the session's id list and re-saves the session with the current time. Last, it sends a visit
     * event.
     */
    private static void mergeTagVisit(Context ctx, BeaconTagSession tagSession,
                                      PPiBeaconVisit visit, String beaconId, PPiBeaconTag tag) {
        if (tagSession == null) {
            return;
        }
        if (!tagSession.getTagId().equals(tag.getTagId())) {
            return;
        }
        String hisBeaconIds = tagSession.getBeaconIds();
        List<String> outSvsBeaconList = new ArrayList<>();
        outSvsBeaconList.addAll(Arrays.asList(hisBeaconIds.split(",")));
        List<PPiBeaconVisit> allVisits = new ArrayList<>();
        allVisits.add(visit);
        // Sibling visits are gathered only when there are current beacon sessions and the tag has
        // stored definitions; otherwise the sighting holds this visit alone.
        List<String> curSessions = readSessions(ctx);
        if (curSessions != null && curSessions.size() > 0) {
            List<BeaconTag> relatedTags =
                    BeaconStore.loadTags(ctx, tag.getTagId());
            if (relatedTags != null && relatedTags.size() > 0) {
                List<PPiBeaconVisit> hisVisits =
                        collectVisits(ctx, relatedTags, curSessions, beaconId);
                if (hisVisits != null && hisVisits.size() > 0) {
                    allVisits.addAll(hisVisits);
                }
            }
        }
        PPiBeaconTagVisit bt = BeaconTagSighting.createTagSightingVisit(
                tag, visit, allVisits, tagSession);
        BeaconBroadcaster.sendTagVisit(ctx, bt);
        // Keeps ids unique: stored "A,B" with beaconId "C" saves [A, B, C], and with beaconId "A"
        // saves [A, B] unchanged.
        if (!outSvsBeaconList.contains(beaconId)) {
            outSvsBeaconList.add(beaconId);
        }
        if (outSvsBeaconList.size() == 0) {
            return;
        }
        BeaconTagSighting.saveTagSightingSession(ctx, tagSession.getTagId(),
                outSvsBeaconList, tagSession.getTagSessionId(), tagSession.getStartTime(), new Date());
        long startMs = DateUtil.toMillis(bt.getStartTime());
        long endMs = DateUtil.toMillis(bt.getLastUpdateTime());
        if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
            EventSender.sendVisitBeaconTagged(ctx, tag.getTagId(),
                    bt.getBeaconTagSessionID(),
                    String.valueOf(startMs), String.valueOf(endMs),
                    String.valueOf(bt.getDwellTime()));
        } else {
            EventSender.sendVisitTagged(ctx,
                    tag.getTagId(), bt.getBeaconTagSessionID(),
                    String.valueOf(startMs), String.valueOf(endMs),
                    String.valueOf(bt.getDwellTime()));
        }
    }

    /**
     * Ends a tag visit: it broadcasts the departure, saves departure sessions for the tag session
     * id, and sends a depart event.
     */
    private static void reportFinishedVisit(PPiBeaconTagVisit bt, Context ctx) {
        BeaconBroadcaster.sendTagDepart(ctx, bt);
        BeaconTagDeparture.saveTagDepartureSessions(ctx, bt.getBeaconTagSessionID());
        long startMs = DateUtil.toMillis(bt.getStartTime());
        long lastMs = DateUtil.toMillis(bt.getLastUpdateTime());
        PPiBeaconTag tagObj = bt.getPPiBeaconTag();
        String tagId = null;
        if (tagObj != null) {
            tagId = tagObj.getTagId();
        }
        // Unlike the other senders, the event variant here is chosen by the tag info being "p",
        // not by the beacon type. A null tag sends the plain event with a null tag id.
        if (tagObj != null && TextUtils.equals(tagObj.getTagInfo(), "p")) {
            EventSender.sendDepartBeaconTagged(ctx, tagId, bt.getBeaconTagSessionID(),
                    String.valueOf(startMs), String.valueOf(lastMs),
                    String.valueOf(bt.getDwellTime()));
        } else {
            EventSender.sendDepartTagged(ctx, tagId, bt.getBeaconTagSessionID(),
                    String.valueOf(startMs), String.valueOf(lastMs),
                    String.valueOf(bt.getDwellTime()));
        }
    }

    /**
     * Rebuilds departure visits for the beacons listed in the session, skipping empty entries and
     * outSvsId. It does this only when current beacon sessions exist, and otherwise returns an
     * empty list. For each id that splits into three parts and has stored data, it builds a
     * PPAppleiBeacon from part 0, the integer values of parts 1 and 2, and the stored name and
     * tags. It pairs that beacon with the parsed current session for the same id.
     */
    private static List<PPiBeaconVisit> buildVisits(Context ctx,
                                                    BeaconTagSession tagSession, String outSvsId) {
        List<PPiBeaconVisit> visits = new ArrayList<>();
        String[] allBeaconIds = tagSession.getBeaconIds().split(",");
        if (allBeaconIds != null && allBeaconIds.length != 0) {
            List<String> curSessions = readSessions(ctx);
            if (curSessions != null && curSessions.size() != 0) {
                for (String bid : allBeaconIds) {
                    if (TextUtils.isEmpty(bid)) {
                        continue;
                    }
                    if (bid.equals(outSvsId)) {
                        continue;
                    }
                    String[] keys = splitSessionId(bid);
                    if (keys != null) {
                        BeaconData bData = BeaconStore.loadBeaconData(
                                ctx, keys[0], keys[1], keys[2], bid);
                        if (bData != null) {
                            BeaconSession bs =
                                    parseSession(findSession(curSessions, bid));
                            List<PPiBeaconTag> vTags =
                                    SessionBase.toBeaconTags(bData.tags);
                            int iM = 0;
                            int iN = 0;
                            try {
                                // The two parses share one try, so a failure keeps the value
                                // parsed before it. For example, parts "10" and "x" give iM 10 and
                                // iN 0.
                                iM = Integer.valueOf(keys[1]);
                                iN = Integer.valueOf(keys[2]);
                            } catch (NumberFormatException ex) {
                                // values that fail to parse stay 0
                            }
                            PPAppleiBeacon b = new PPAppleiBeacon(keys[0],
                                    iM, iN, bData.beaconName, vTags);
                            PPiBeaconVisit dV = BeaconDeparture
                                    .createDepartureVisit(b, 0, bs);
                            visits.add(dV);
                        }
                    }
                }
            }
        }
        return visits;
    }

    /**
     * Handles a beacon visit that ends, doing nothing for a null context or visit. With no tag
     * sessions, every tag starts a new tag visit. Otherwise tags without a session start one, and
     * then each stored session is revisited. For an untagged beacon, a session listing only
     * outSrKey is checked against this visit alone, and a session whose list contains it drops
     * that id. For a tagged beacon, each tag is merged into each session, and mergeTagVisit
     * ignores sessions of other tags.
     */
    public static void handleVisitEnd(Context ctx, String outSrKey, PPiBeaconVisit visit) {
        if (ctx == null || visit == null) {
            return;
        }
        List<String> tagSessions = readTagSessions(ctx);
        if (tagSessions == null || tagSessions.size() == 0) {
            reportAllTags(ctx, outSrKey, visit);
            return;
        }
        List<PPiBeaconTag> tags = visit.getPPiBeacon().getTags();
        if (tags != null) {
            for (PPiBeaconTag tag : tags) {
                boolean found = false;
                for (String ts : tagSessions) {
                    BeaconTagSession tagSession = parseTagSession(ts);
                    if (TextUtils.equals(tag.getTagId(), tagSession.getTagId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    reportTagVisit(ctx, outSrKey, tag, visit);
                }
            }
        }
        // tagSessions was read before the arrivals above and is not re-read here.
        for (String ts : tagSessions) {
            BeaconTagSession tagSession = parseTagSession(ts);
            if (visit.getPPiBeacon().getTags() == null ||
                    visit.getPPiBeacon().getTags().size() == 0) {
                String tagSessionBeaconIds = tagSession.getBeaconIds();
                if (TextUtils.equals(tagSessionBeaconIds, outSrKey)) {
                    List<PPiBeaconVisit> vVisits = new ArrayList<>();
                    vVisits.add(visit);
                    flushVisitsFor(ctx, vVisits, ts);
                } else if (tagSessionBeaconIds.contains(outSrKey)) {
                    removeBeaconId(ctx, tagSession, outSrKey);
                }
            } else {
                for (PPiBeaconTag tag : visit.getPPiBeacon().getTags()) {
                    mergeTagVisit(ctx, tagSession, visit, outSrKey, tag);
                }
            }
        }
    }

    /**
     * Does nothing when there are no stored tag sessions. With visits, each session is checked
     * against them. With none, only sessions whose tag has no stored definitions are ended, and
     * the others are left as stored.
     */
    public static void flushPendingVisits(Context ctx, List<PPiBeaconVisit> visits) {
        List<String> tagSessions = readTagSessions(ctx);
        if (tagSessions == null || tagSessions.size() == 0) {
            return;
        }
        for (String ts : tagSessions) {
            if (visits == null || visits.size() == 0) {
                BeaconTagSession tagSession = parseTagSession(ts);
                List<BeaconTag> beaconTags = BeaconStore.loadTags(
                        ctx, tagSession.getTagId());
                if (beaconTags == null || beaconTags.size() == 0) {
                    List<String> pureBeaconIds =
                            Arrays.asList(tagSession.getBeaconIds().split(","));
                    if (pureBeaconIds == null || pureBeaconIds.size() == 0) {
                        continue;
                    }
                    List<PPiBeaconVisit> filterVisits = null;
                    // Only the list from the last splittable id is kept, each call excluding that
                    // id. If no id splits, filterVisits stays null and the departure is created
                    // with null.
                    for (String bid : pureBeaconIds) {
                        String[] keys = splitSessionId(
                                bid);
                        if (keys == null) {
                            continue;
                        }
                        filterVisits = buildVisits(ctx, tagSession, bid);
                    }
                    PPiBeaconTag tag = new PPiBeaconTag(
                            tagSession.getTagId(), "", "");
                    PPiBeaconTagVisit bt = BeaconTagDeparture
                            .createTagDepartureVisit(tag, null, filterVisits, tagSession);
                    reportFinishedVisit(bt, ctx);
                }
            } else {
                flushVisitsFor(ctx, visits, ts);
            }
        }
    }

    /**
     * Returns the first definition whose tagId equals tagId, or null when none does; tagId must be
     * non-null.
     */
    private static BeaconTag findTagById(List<BeaconTag> tags, String tagId) {
        for (BeaconTag t : tags) {
            if (tagId.equals(t.tagId)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Ends a beacon visit without starting new tag visits. An untagged beacon (null beacon, null
     * or empty tags) is handled like the untagged branch of handleVisitEnd. For a tagged beacon,
     * each tag with a stored session departs when the session lists only this beacon, using
     * sibling visits rebuilt without it. Otherwise the tag is merged into the session.
     */
    public static void endVisit(Context ctx, String beaconId, PPiBeaconVisit visit) {
        List<String> tagSessions = readTagSessions(ctx);
        if (tagSessions == null || tagSessions.size() == 0) {
            return;
        }
        boolean flush = false;
        if (visit.getPPiBeacon() == null || visit.getPPiBeacon().getTags() == null ||
                visit.getPPiBeacon().getTags().size() == 0) {
            flush = true;
        }
        if (flush) {
            for (String ts : tagSessions) {
                BeaconTagSession tagSession = parseTagSession(ts);
                if (TextUtils.equals(tagSession.getBeaconIds(), beaconId)) {
                    List<PPiBeaconVisit> vVisits = new ArrayList<>();
                    vVisits.add(visit);
                    flushVisitsFor(ctx, vVisits, ts);
                } else if (tagSession.getBeaconIds().contains(beaconId)) {
                    removeBeaconId(ctx, tagSession, beaconId);
                }
            }
            return;
        }
        for (PPiBeaconTag tag : visit.getPPiBeacon().getTags()) {
            String tagSessionPayload = findTagSession(tagSessions, tag.getTagId());
            // Tags with no stored session are skipped here, whereas processVisit starts a new tag
            // visit for them.
            if (tagSessionPayload == null) {
                continue;
            }
            BeaconTagSession tagSession = parseTagSession(tagSessionPayload);
            if (TextUtils.equals(tagSession.getBeaconIds(), beaconId)) {
                PPiBeaconTagVisit v = BeaconTagDeparture.createTagDepartureVisit(
                        tag, visit, buildVisits(ctx, tagSession, beaconId), tagSession);
                BeaconBroadcaster.sendTagDepart(ctx, v);
                BeaconTagDeparture.saveTagDepartureSessions(ctx, v.getBeaconTagSessionID());
                long startMs = DateUtil.toMillis(v.getStartTime());
                long endMs = DateUtil.toMillis(v.getLastUpdateTime());
                if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
                    EventSender.sendDepartBeaconTagged(ctx, tag.getTagId(),
                            v.getBeaconTagSessionID(), String.valueOf(startMs),
                            String.valueOf(endMs), String.valueOf(v.getDwellTime()));
                } else {
                    EventSender.sendDepartTagged(ctx, tag.getTagId(),
                            v.getBeaconTagSessionID(), String.valueOf(startMs),
                            String.valueOf(endMs), String.valueOf(v.getDwellTime()));
                }
            } else {
                mergeTagVisit(ctx, tagSession, visit, beaconId, tag);
            }
        }
    }

    /**
     * Starts a new tag visit for every tag on the beacon; the visit, its beacon and its tag list
     * must be non-null.
     */
    private static void reportAllTags(Context ctx, String beaconId, PPiBeaconVisit visit) {
        for (PPiBeaconTag tag : visit.getPPiBeacon().getTags()) {
            reportTagVisit(ctx, beaconId, tag, visit);
        }
    }
}
