/*
 * Checks the address book screens against the game server: a logged-in user adds two addresses
 * through AddAdressActivity, edits one and picks the second as default. After each step
 * AdressActivity's list is read back through its adapter. The waits go by the adapter's count and
 * rows because the list changes only when the server's answer is handled on the main looper.
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.meltetor.dolly.fragment.bfragment.activity.AddAdressActivity;
import com.meltetor.dolly.fragment.bfragment.activity.AdressActivity;
import com.meltetor.dolly.model.AddressModel;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The address book (AdressActivity, as the pay and redeem screens open it, and AddAdressActivity). */
public class AddressTest extends AppTest {

    static ListView addresses() {
        // Builds a new AdressActivity on each call, so the returned list belongs to a fresh
        // screen.
        AdressActivity list = Robolectric.buildActivity(AdressActivity.class).setup().get();
        return view(list, R.id.listview_address);
    }

    static int isDefault(ListView rows, int position) {
        // Reads is_default from the adapter's model, where the test treats 1 as default and 0 as
        // not.
        return ((AddressModel) rows.getAdapter().getItem(position)).getIs_default();
    }

    @Test
    public void addEditAndMakeDefault() {
        login("收件人");
        ListView rows = addresses();
        // The list's context is the activity itself, used here to press its add button.
        AdressActivity list = (AdressActivity) rows.getContext();
        list.findViewById(R.id.img_add).performClick();
        fill(next(AddAdressActivity.class), "张三", "13800000001", "广东省 深圳市 南山区", "科技园1号");
        waitFor("the first address listed", () -> count(rows) == 1);
        list.findViewById(R.id.img_add).performClick();
        fill(next(AddAdressActivity.class), "李四", "13800000002", "北京市 北京市 海淀区", "中关村2号");
        waitFor("the second address listed", () -> count(rows) == 2);
        assertEquals("张三", text(row(rows, 0), R.id.tv_name));
        assertEquals("13800000001", text(row(rows, 0), R.id.tv_phone));
        assertEquals("广东省 深圳市 南山区 科技园1号", text(row(rows, 0), R.id.tv_address));
        assertEquals(1, isDefault(rows, 0));      // the first one is the default

        // Editing opens AddAdressActivity filled with the row's province, city and area; only the
        // detail is changed and saved.
        row(rows, 1).findViewById(R.id.tv_edit).performClick();
        AddAdressActivity edit = next(AddAdressActivity.class);
        assertEquals("北京市 北京市 海淀区", text(edit, R.id.et_pca));
        ((EditText) edit.findViewById(R.id.et_detail)).setText("中关村3号");
        edit.findViewById(R.id.tv_save).performClick();
        waitFor("the edit listed", () -> text(row(rows, 1), R.id.tv_address).equals("北京市 北京市 海淀区 中关村3号"));
        assertEquals(2, count(rows));

        // Choosing the second row makes it the default; a new screen is opened to read both rows'
        // flags after the change.
        row(rows, 1).findViewById(R.id.tv_select).performClick();
        ListView again = addresses();
        waitFor("the list again", () -> count(again) == 2);
        assertEquals(0, isDefault(again, 0));
        assertEquals(1, isDefault(again, 1));
    }
}
