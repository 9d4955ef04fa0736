package com.syrodex.voicepingpong2.follow;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.MainActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import api.ServerApi;
import app.follow.GemHistoryAdapter;
import app.model.Gem;
import app.util.PrefsHelper;
import server.Store.Row;

public class GemHistoryAdapterTest extends AppTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsARoomsReceivedGemsFromTheServer() {
        int me = server.store.addUser(DEVICE_ID).i("id"), ann = server.store.addUser("ann").i("id");
        PrefsHelper.putInteger("user_id", me);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L;
        server.store.gems.add(new Row("id", 1000, "user_id", ann, "receipt_user_id", me, "count", 3, "room_id", 7, "date", twoDaysAgo, "is_new", 1));
        server.store.gems.add(new Row("id", 1001, "user_id", ann, "receipt_user_id", me, "count", 9, "room_id", 8, "date", twoDaysAgo, "is_new", 1));
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();

        ArrayList<Gem> gems = new ArrayList<>();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(me)));
        params.add(new BasicNameValuePair("room_id", "7"));
        new ServerApi(host).getRoomGemList(params, output -> {
            try {
                JSONArray list = new JSONObject(output).getJSONArray("gem_list");
                for (int i = 0; i < list.length(); i++) {
                    Gem gem = new Gem();
                    gem.populate(list.getJSONObject(i));
                    gems.add(gem);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> !gems.isEmpty());

        RecyclerView view = new RecyclerView(host, null);
        view.setAdapter(new GemHistoryAdapter(host, gems, 1));
        assertEquals(1, view.getChildCount());
        View row = view.getChildAt(0);
        assertEquals("3", text(row, R.id.gem_count_tv));
        assertEquals("Received", text(row, R.id.gem_kind_tv));
        assertEquals("2 days ago", text(row, R.id.gem_date_tv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.gem_1_new_v).getVisibility());
    }
}
