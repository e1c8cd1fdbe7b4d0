package com.obnomex.baseapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedParsersTest {

    @Test
    public void menuParserReadsNestedChildrenAndIconTag() throws Exception {
        List<OnlineMenuItem> items = new OnlineMenuItemsParser().parse("{\"main_navigation\":["
                + "{\"title\":\"Politik\",\"url\":\"https://m.x/politik\",\"icon\":\"pol\",\"children\":["
                + "{\"title\":\"Welt\",\"url\":\"https://m.x/welt\",\"children\":[{\"title\":\"Europa\"}]}, 7]},"
                + "\"skipped\", {\"title\":\"Sport\"}]}");
        assertEquals(2, items.size());
        OnlineMenuItem politik = items.get(0);
        assertEquals("pol", politik.getIconTag());
        assertEquals(2, politik.getChildren().size());
        assertEquals("Europa", politik.getChildren().get(0).getChildren().get(0).getTitle());
        // a child that is not an object becomes an empty item
        assertEquals(null, politik.getChildren().get(1).getTitle());
        assertEquals("", items.get(1).getIconTag());
    }

    @Test
    public void bookmarksParserStopsAtANonObjectEntry() {
        WebBookmarksParser parser = new WebBookmarksParser();
        try {
            parser.parse("{\"articles\":[{\"uid\":42,\"url\":\"https://m.x/a\",\"headline\":\"H\"}, 3, {\"uid\":7}]}");
            fail("a non-object entry ends the parse");
        } catch (JSONException expected) {
        }
        List<WebArticle> parsed = parser.getWebArticleBookmarksList();
        assertEquals(1, parsed.size());
        assertEquals(42, parsed.get(0).getUid());
        assertEquals("", parsed.get(0).getKicker());
    }
}
