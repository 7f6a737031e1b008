/*
 * Keeps the logged-in user in user_table and mirrors it in the Constants user and autoLogin flag.
 * saveUser replaces the stored user, logout notifies the server through a task before clearing
 * memory and the table, and saveToken updates the token column.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.userHandler.OutLoginPlayerTask;
import com.obtazo.library.abs.AbsDbHelper;

import java.util.List;

public class UserDbHelper extends AbsDbHelper<User> {

    public UserDbHelper() {
        super("" + Constants.appVersion);
    }

    /**
     * 保存用户信息
     *
     * @param user
     */
    public static void saveUser(User user) {
        // The in-memory user and the autoLogin flag are set before the write, so they take effect
        // even if the save fails.
        Constants.autoLogin = true;
        Constants.setUser(user);
        UserDbHelper dbHelper = new UserDbHelper();
        // Clearing first leaves this user as the only row that saveUser writes, which searchOne
        // relies on when it returns the first row.
        dbHelper.deleteAll();
        boolean saveOrUpdate = dbHelper.saveOrUpdate(user, true);
        dbHelper.close();
        if (saveOrUpdate)
            LogUtil.i("SaveNativeUser", "success");
    }

    public void logout() {
        // This must run before setUser(null), because outLoginPlayer returns early when no user is
        // set; swapping the order would skip the server notice.
        outLoginPlayer();
        Constants.autoLogin = false;
        Constants.setUser(null);
        deleteAll();
        LogUtil.i("LoginOut", "success");
    }

    /**
     * 下线
     */
    private void outLoginPlayer() {
        if (Constants.getUser() == null) {
            return;
        }
        BaseRequest baseRequest = new BaseRequest();
        OutLoginPlayerTask outLoginPlayerTask = new OutLoginPlayerTask(MApplication.getInstance(), baseRequest, null);
        // The task starts with toasts turned off, and logout goes on to clear local state as soon
        // as start returns.
        outLoginPlayerTask.needToast = false;
        outLoginPlayerTask.start();
    }

    @Override
    protected String getIdName() {
        return "playerId";
    }

    public User searchOne() {
        List<User> arrayList = query();
        if (arrayList == null || arrayList.size() == 0) {
            return null;
        }
        return arrayList.get(0);
    }

    @Override
    protected String getTabName() {
        return "user_table";
    }

    /**
     * 存token
     *
     * @param token
     */
    public static void saveToken(String token) {
        UserDbHelper helper = new UserDbHelper();
        helper.update("token", token);
        helper.close();
    }

}
