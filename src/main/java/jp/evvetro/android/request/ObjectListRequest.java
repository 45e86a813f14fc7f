/*
 * Fetches an XML object listing with ListBucket-style elements, saves the entries as profiles, and
 * follows continuation tokens page by page. fetchObjectList sends the request to this.url, which
 * must already be set because prepare does nothing. parseObjectList then saves the page and, when
 * the listing is truncated, rebuilds the URL with the next token and calls fetchObjectList again.
 * The token is kept in a field so that execute can sign it together with the URL on the following
 * request.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.model.FileEntry;
import jp.evvetro.android.store.ProfileStore;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.network.NetworkParamsEditor;
import jp.evvetro.android.util.SdkFlags;

import org.xmlpull.v1.XmlPullParser;

public final class ObjectListRequest extends ApiRequest {

    /**
     * Null for the first page. After that it holds the token from the latest truncated page and is
     * passed to signing.
     */
    private String lastContinuationToken;

    public ObjectListRequest(Context context) {
        super(context);
    }

    @Override
    protected final void prepare() {
    }

    @Override
    protected final void buildBody() {
    }

    @Override
    protected final void execute() {
        addSignedHeadersWithKey(this.url, this.lastContinuationToken);
    }

    /**
     * Advances to the element's text or its end tag. For an empty element such as <Key/>, the
     * parser sits on END_TAG, where getText returns null. Parse errors also yield null.
     */
    private static String getText(XmlPullParser parser) {
        try {
            int name = 0;
            do {
                name = parser.next();
            } while ((XmlPullParser.TEXT != name) && (XmlPullParser.END_TAG != name));

            return parser.getText();

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Saves the page's entries after the whole document is read. With bReset true, existing
     * profiles are cleared first, but only once parsing has succeeded.
     */
    private boolean parseObjectList(String response, boolean bReset){
        List<FileEntry> list = new ArrayList<>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            String strContinueToken=null;
            boolean bIsTruncated=false;
            FileEntry e = null;
            for (int eventType = parser.getEventType(); (XmlPullParser.END_DOCUMENT != eventType); eventType = parser.next()) {
                // getName is null for text events, which the literal-first equals calls tolerate.
                String name = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            if ("NextContinuationToken".equals(name)) {
                                String token = getText(parser);
                                strContinueToken = token;
                            } else if ("IsTruncated".equals(name)) {
                                String truncated = getText(parser);
                                // Boolean.valueOf is true only for "true" in any letter case, so a
                                // missing or odd value ends pagination.
                                bIsTruncated = Boolean.valueOf(truncated);
                            } else if ("Contents".equals(name)) {
                                e = new FileEntry();
                            } else if ("Key".equals(name)) {
                                // Key, LastModified and Size outside a Contents element are
                                // ignored because e is null there.
                                if (e != null) {
                                    e.path = getText(parser);
                                }
                            } else if ("LastModified".equals(name)) {
                                if (e != null) {
                                    e.lastModified = getText(parser);
                                }
                            } else if ("Size".equals(name)) {
                                if (e != null) {
                                    e.size = getText(parser);
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            if ("Contents".equals(name)) {
                                if (e != null) {
                                    // Entries without a path, or whose path contains "notice/"
                                    // anywhere, are dropped.
                                    if (e.path != null && !e.path.contains("notice/")) {
                                        list.add(e);
                                    }
                                }
                                e = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (bReset) {
                    if (ProfileStore.hasProfiles(appContext)) {
                        if(!ProfileStore.clearProfiles(appContext)) return false;
                    }
                }
            if(!ProfileStore.saveProfiles(appContext,list)) return false;
            if (bIsTruncated) {
                // Fresh headers stop the next execute from appending to the signed headers of this
                // page.
                this.headers = new ArrayList<>();
                this.url = NetworkParamsEditor.buildS3ListUrl(appKey, strContinueToken);
                this.lastContinuationToken = strContinueToken;
                // Later pages pass false so they append to the saved profiles instead of clearing
                // them. This page still returns true whatever the later pages return.
                fetchObjectList(false);
            }
            return true;
        } catch (Exception e){
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
        }
        return false;
    }

    /**
     * Returns true when the response parses as a listing and its entries are saved.
     */
    public final boolean fetchObjectList(boolean bReset) {
        // prepare never assigns url, so it must already hold the listing URL before this is
        // called.
        if(this.url==null){
            return false;
        }
        if (!SdkFlags.isDisuseS3Auth(appContext)) {
            if (!hasValidCredentials()) {
                TokenRequest t = new TokenRequest(appContext);
                if (!t.authenticate()) return false;
            }
            execute();
        }

        try {
            String response = null;
            response = this.awsSigner.request(this.headers, null, this.url, null);
            // An empty response gives false and leaves the stored profiles untouched.
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            return parseObjectList(response, bReset);
        } catch (Exception e) {
            EventSender.reportMessage(appContext, ExceptionWrapper.wrap(e));
            return false;
        }
    }
}
