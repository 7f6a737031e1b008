/*
 * Lets the signed-in user view and edit their profile: avatar, nickname, the 虫虫号 id, gender,
 * birthday, region and brief. onCreate reads the cached user from Constants, fills the rows and
 * wires row clicks. Each click opens a picker or input activity whose result comes back through
 * onActivityResult; gender uses a context menu instead. Property edits go through
 * ModifyPlayerPropertyTask using one reusable request field, and onTaskComplete reads that
 * request's key and value to update the user, the row and the local database. The 虫虫号 uses its own
 * task and this screen allows only one change.
 */
package com.calsavex.funmily.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.myMsgHandler.ModifyPlayerMagicIdTask;
import com.calsavex.funmily.task.myMsgHandler.ModifyPlayerPropertyTask;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.RoundImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 设置个人信息页面
 */
public class SettingUserInfoActivity extends BaseActivity implements OnTaskCompleteListener<Boolean> {

    /**
     * Request codes passed to startActivityForResult. onActivityResult routes each returned result
     * by these values, so they must stay distinct.
     */
    private final static int REQUEST_CITY = 100;   //城市
    private final static int REQUEST_DATE = 200;   //生日
    private final static int REQUEST_NICK_NAME = 300;   //名称
    private final static int REQUEST_BRIEF = 400;   //备注
    private final static int REQUEST_CHONG = 500;   //虫虫号
    private final static int REQUEST_HEAD = 600;   //头像



    private RoundImageView ivHeadPath;
    private TextView tvNickName;
    private TextView tvSex;
    private TextView tvBirthday;

    private TextView tvDistrict;
    private TextView tvremark;

    private RelativeLayout layout_nickname;//昵称

    private RelativeLayout layout_sex;//性别
    private RelativeLayout layout_district;//地区
    private RelativeLayout layout_chongchong;//虫虫号
    private TextView tvBugNumber;
    private RelativeLayout layout_remark ;//简介
    private RelativeLayout rl_my_headpath ;
    private ImageView magicIdArrow;
    private RelativeLayout layout_birthday;//生日
    /**
     * Birthday as epoch milliseconds. It stays 0 when the user has no birthday.
     */
    private long datatimes=0;
    /**
     * Display string of province, a space, then city, as returned by the city picker.
     * onTaskComplete later splits it on that space.
     */
    private String city;  //城市
    private String cityCode;
    /**
     * Set after any successful save. onBackPressed uses it to decide whether to return RESULT_OK.
     */
    private boolean isModify;

    private String headurl;


    /**
     * Birthday parts fed to the date picker and updateDisplay. They are -1 until initData sets
     * them, and mMonth is zero-based like Calendar.MONTH, so 0 means January.
     */
    private int mYear=-1;
    private int mMonth=-1;
    private int mDay=-1;
    private String mCity;
    private String mProvice;


    /**
     * One request object is reused for every property edit. onTaskComplete reads its key and value
     * to know which field the finished task changed, so it must hold the most recent call.
     */
    private ModifyPlayerPropertyTask.ModifyPlayerPropertyRequest request;
    private User userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_info_layout);
        userInfo = Constants.getUser();
        // With no cached user the activity closes at once. The return keeps initView and the later
        // steps from dereferencing a null userInfo.
        if(userInfo == null){
            setHasFinishAnimation(true);
            finish();
            return;
        }
        initView();
        initListener();
        initData();
    }

    /**
     * Every row shares one item layout, so its label and content views are found inside the row by
     * the same ids, txt_item_name and txt_content.
     */
    private void initView() {
        setTitle("资料设置");

        ivHeadPath = (RoundImageView)findViewById(R.id.imgHead);
        rl_my_headpath =(RelativeLayout) findViewById(R.id.rl_my_headpath);
        layout_nickname = (RelativeLayout) findViewById(R.id.layout_nickname);
        TextView txt_item_name = (TextView) layout_nickname.findViewById(R.id.txt_item_name);
        txt_item_name.setText("昵称");
        tvNickName = (TextView)layout_nickname.findViewById(R.id.txt_content);

        layout_chongchong = (RelativeLayout) findViewById(R.id.layout_chongchong);
        TextView txt_bugNumber_name = (TextView) layout_chongchong.findViewById(R.id.txt_item_name);
        txt_bugNumber_name.setText("虫虫号");

        tvBugNumber =(TextView)layout_chongchong.findViewById(R.id.txt_content);
        magicIdArrow =(ImageView)layout_chongchong.findViewById(R.id.arrow);


        layout_sex = (RelativeLayout) findViewById(R.id.layout_sex);
        TextView txt_item_name2 = (TextView) layout_sex.findViewById(R.id.txt_item_name);
        txt_item_name2.setText("性别");
        tvSex =(TextView)layout_sex.findViewById(R.id.txt_content);


        layout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
        TextView txt_item_name5 = (TextView) layout_birthday.findViewById(R.id.txt_item_name);
        txt_item_name5.setText("生日");
        tvBirthday =(TextView)layout_birthday.findViewById(R.id.txt_content);

        layout_district = (RelativeLayout) findViewById(R.id.layout_district);
        TextView txt_item_name3 = (TextView) layout_district.findViewById(R.id.txt_item_name);
        txt_item_name3.setText("地区");
        tvDistrict =(TextView)layout_district.findViewById(R.id.txt_content);

        layout_remark = (RelativeLayout) findViewById(R.id.layout_remark);
        TextView txt_item_name4 = (TextView) layout_remark.findViewById(R.id.txt_item_name);
        txt_item_name4.setText("简介");
        tvremark =(TextView)layout_remark.findViewById(R.id.txt_content);




    }

    private void initListener() {
        layout_nickname.setOnClickListener(this);
        // A nonzero fix count means the id was already changed. The arrow is then hidden and no
        // click listener is attached, so the row cannot open the editor.
        if(userInfo.magicIdFixCount!=0){
            magicIdArrow.setVisibility(View.GONE);
        }else{
            layout_chongchong.setOnClickListener(this);
        }

        layout_sex.setOnClickListener(this);
        layout_birthday.setOnClickListener(this);
        layout_district.setOnClickListener(this);
        layout_remark.setOnClickListener(this);
        rl_my_headpath.setOnClickListener(this);

    }

    /**
     * Copies the cached user into the rows. Both birthday branches set mYear, mMonth and mDay, so
     * the date picker always has a starting date.
     */
    private void initData() {

        tvNickName.setText(userInfo.nickName);
        tvSex.setText(userInfo.getGenderStr());
        tvBugNumber.setText(userInfo.magicId);
        setHeadImage();

        // A stored birthday is split into calendar fields and shown. For example, millis for 7
        // March 1995 give 1995, 2 and 7, and the label 1995-03-07.
        if(userInfo.bornDate!=0){
            datatimes =  Constants.getUser().bornDate;
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(datatimes);
            mYear = calendar2.get(Calendar.YEAR);
            mMonth = calendar2.get(Calendar.MONTH);
            mDay = calendar2.get(Calendar.DAY_OF_MONTH);
            updateDisplay();
        }else {
            tvBirthday.setText("");
            Calendar calendar2 = Calendar.getInstance();
            mYear = calendar2.get(Calendar.YEAR)-20;
            mMonth = calendar2.get(Calendar.MONTH);
            mDay = calendar2.get(Calendar.DAY_OF_MONTH);
        }

        // The region is shown only when a province exists, as province, a space, then city.
        if(!TextUtils.isEmpty(userInfo.province)){
            tvDistrict.setText(userInfo.province+" "+userInfo.city);
        }
        city =Constants.getUser().city;
        userInfo.remark = StringUtil.ConvertNull(userInfo.remark);
        tvremark.setText(userInfo.remark);
        setTextGravity(tvremark);
    }

    /**
     * Returns early on a missing or empty path, leaving the view's current image. Otherwise the
     * stored path is turned into a media URL and loaded asynchronously, with the default head
     * drawable as placeholder.
     */
    private void setHeadImage() {

        String path = Constants.getUser().headImgPath;
        if(path == null || path.length() < 1)
            return;

        path = FileUtils.getMediaUrl(path);


        AsyncImageManager.downloadAsync(ivHeadPath,path, R.drawable.yidiangequ_head);
    }
    /**
     * Line count is only known after layout, so the check runs in a pre-draw listener that removes
     * itself and runs once. Multi-line text is left-aligned and single-line text right-aligned.
     * Returning false cancels that draw pass, so the frame is drawn again with the new gravity.
     */
    public void setTextGravity(final TextView tv) {
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                tv.getViewTreeObserver().removeOnPreDrawListener(this);
                if (tv.getLineCount() > 1) {
                    tv.setGravity(Gravity.LEFT);
                } else {
                    tv.setGravity(Gravity.RIGHT);
                }
                return false;
            }
        });
    }
    /**
     * Shows the zero-based mMonth as one-based and pads month and day to two digits. For example,
     * mYear 1995, mMonth 2 and mDay 7 give "1995-03-07".
     */
    private void updateDisplay() {

        tvBirthday.setText(
                new StringBuilder()
                        .append(mYear).append("-")
                        .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
                        .append((mDay < 10) ? "0" + mDay : mDay));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.rl_my_headpath:{
              //打开图片
                Intent intent = new Intent(this, ImageBrowserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Passes the avatar URL when one resolves; otherwise the default head drawable's
                // resource id goes under the same key.
                if(!TextUtils.isEmpty(FileUtils.getMediaUrl(userInfo.headImgPath))){
                    intent.putExtra("image_big", FileUtils.getMediaUrl(userInfo.headImgPath));
                }else{
                    intent.putExtra("image_big", R.drawable.yidiangequ_head);
                }
                // 600 equals REQUEST_HEAD, so a returned image is handled by that branch of
                // onActivityResult.
                startActivityForResult(intent,600);
                break;
            }
            case R.id.layout_sex:{
                // Gender uses a context menu rather than an activity. Its options are built in
                // onCreateMenuDialog and handled in onMemuDialogItemSelected.
                showMenuDialog(v);
                break;
            }
            case R.id.layout_nickname:{
                Intent intent =new Intent(this, InputTextActivity.class);
                intent.putExtra("title","更改昵称");
                intent.putExtra("minLines",1);
                intent.putExtra("inputType", InputTextActivity.InputType.EEMOJ);
                intent.putExtra("errorMsg","昵称不合法");
                intent.putExtra("maxLength",12);
                intent.putExtra("text",tvNickName.getText().toString());
                startActivityForResult(intent,REQUEST_NICK_NAME);
                break;
            }
            case R.id.layout_birthday:{
                Intent intent =new Intent(this, DateChoiceDialogActivity.class);
                intent.putExtra("year",mYear);
                // The picker gets a one-based month. Its result string is converted back to
                // zero-based in onActivityResult.
                intent.putExtra("month",mMonth+1);
                intent.putExtra("day",mDay);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.YEAR,-99);
                startActivityForResult(intent,REQUEST_DATE);
                break;
            }
            case R.id.layout_district:{
                // Province and city are refreshed from the cached user so the picker opens on the
                // current region. Empty values are left out of the intent.
                if(!TextUtils.isEmpty(Constants.getUser().city)){
                    mCity=Constants.getUser().city   ;
            }
                if(!TextUtils.isEmpty(Constants.getUser().province)){
                    mProvice =Constants.getUser().province   ;
                }
                Intent intent =new Intent(this, CityChoiceDialogActivity.class);
                if(!TextUtils.isEmpty(mProvice)){
                    intent.putExtra("provice",mProvice);
                }
                if(!TextUtils.isEmpty(mCity)){
                    intent.putExtra("city",mCity);
                }
                startActivityForResult(intent,REQUEST_CITY);
                break;
            }
            case R.id.layout_remark:{

                Intent intent =new Intent(this, InputTextActivity.class);
                intent.putExtra("title","更改简介");
                intent.putExtra("minLines",5);
                intent.putExtra("maxLength",25);
                intent.putExtra("text",tvremark.getText().toString());
                startActivityForResult(intent,REQUEST_BRIEF);
                break;
            }
            case R.id.layout_chongchong:{

                Intent intent =new Intent(this, InputTextActivity.class);
                intent.putExtra("title","更改虫虫号");
                intent.putExtra("minLines",1);
                intent.putExtra("isMagicId",true);
                intent.putExtra("inputType", InputTextActivity.InputType.NUMBER_ALPHA);
                intent.putExtra("maxLength",10);
                intent.putExtra("text",tvBugNumber.getText().toString());
                startActivityForResult(intent,REQUEST_CHONG);
                break;
            }

        }
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {

        int id = view.getId();
        if ( id == R.id.layout_sex) {
            // Menu code 1 marks the gender menu. Submenu codes 0 and 1 become gender values "1"
            // and "2" in onMemuDialogItemSelected.
            dialog.add(1,0,"男");
            dialog.add(1,1,"女");
        }


    }

    @Override
    public void onMemuDialogItemSelected(View view, CharSequence title, int menuCode, int submenuCode, int extcode) {
        // Only menu code 1 is handled, and submenu codes other than 0 and 1 are ignored.
        if( menuCode == 1){
            switch (submenuCode){
                case 0:
                    startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType.gender, "1");
                    break;

                case 1:
                    startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType.gender, "2");
                    break;
            }
        }

    }
    /**
     * The first call builds the request with the current uid; later calls only replace key and
     * value on that same object. A new task starts each time, with this activity as listener.
     */
    private void startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType key,String value){
        if(request == null){
            request = new ModifyPlayerPropertyTask.ModifyPlayerPropertyRequest(key,value,Constants.getUser().uid);
        }else{
            request.setKey(key, value);
        }

        ModifyPlayerPropertyTask task = new ModifyPlayerPropertyTask(SettingUserInfoActivity.this,request,this);
        task.start();

    }
    /**
     * Sends the new id with its own request and listener, apart from the shared property request,
     * so this activity's onTaskComplete is not involved. On success the row is locked the same way
     * initListener locks it for a nonzero fix count. The cached user then gets fix count 1 and is
     * saved, so later visits stay locked. Failure and cancel leave the screen unchanged.
     */
    private void startModifyMaigcIdNumber(final String id){



            final ModifyPlayerMagicIdTask.ModifyPlayerMagicRequest request=new  ModifyPlayerMagicIdTask.ModifyPlayerMagicRequest(id,userInfo.uid);
            final ModifyPlayerMagicIdTask task =new ModifyPlayerMagicIdTask(SettingUserInfoActivity.this,request,new OnTaskCompleteListener<Boolean>() {
                @Override
                public void onTaskComplete(Boolean aBoolean) {

                    isModify = true;
                    ToastUtil.showOkToast("保存成功");
                    tvBugNumber.setText(id);//更新数据
                    magicIdArrow.setVisibility(View.GONE);//箭头消失
                    layout_chongchong.setOnClickListener(null);

                    User user =Constants.getUser();
                    user.magicId =id;
                    user.magicIdFixCount=1;
                    UserDbHelper.saveUser(user);
                }

                @Override
                public void onTaskFailed(String error, int finalCode) {

                }

                @Override
                public void onTaskCancel() {

                }

                @Override
                public void onTaskLoadMoreComplete(Boolean aBoolean) {

                }
            });
            task.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if(resultCode ==RESULT_OK){
            if(requestCode == REQUEST_CITY){
                if(data==null||data.getExtras()==null){
                    return;
                }

                // The display string is kept in the city field for onTaskComplete, while the
                // server receives the city code. A blank display string sends nothing.
                city=data.getExtras().getString("result");
                cityCode =data.getExtras().getString("cityCode");
                if(!city.trim().isEmpty()){
                    startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType.city, cityCode);
                }

            }else if(requestCode == REQUEST_DATE){
                if(data==null||data.getExtras()==null){
                    return;
                }
                String result =data.getExtras().getString("result");
                // The result is read as year-month-day, and strings containing "null" are skipped.
                // For example, "1995-03-07" gives mYear 1995, mMonth 2 and mDay 7. The same text
                // is parsed in the default time zone to epoch millis, which are sent as a string.
                if(result !=null&&!result.contains("null")){
                    String[] date =result.split("-");
                    mYear =Integer.valueOf(date[0]);
                    mMonth =Integer.valueOf(date[1])-1;
                    mDay =Integer.valueOf(date[2]);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date2 =sdf.parse(result);
                        startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType.bornDate,""+date2.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }else if(requestCode == REQUEST_NICK_NAME){

                // isChange defaults to true when absent. False means the text was not edited, so
                // nothing is sent.
                if(!data.getBooleanExtra("isChange",true))
                       return;

                    String result = data.getStringExtra("text");
                    // An empty nickname is rejected with a toast instead of being sent.
                    if(!result.isEmpty()){
                        startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType.nickName, result);
                    }else{
                        ToastUtil.showOkToast("昵称不能为空");
                    }

            }else if (requestCode == REQUEST_BRIEF){
                if(!data.getBooleanExtra("isChange",true))
                    return;
                String result = data.getStringExtra("text");
                // Unlike the nickname, the brief is sent even when empty.
                startModifyPlayerProperty(ModifyPlayerPropertyTask.SendKeyType.brief,result);

            }else if(requestCode ==REQUEST_CHONG){
               final String textstr =data.getStringExtra("text");

                // Because the id can only be changed once, the user must confirm in a dialog
                // before startModifyMaigcIdNumber runs.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("虫虫号只能改一次,你确定要将其更改成"+textstr+"?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startModifyMaigcIdNumber(textstr);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();


            }else if(requestCode ==REQUEST_HEAD){
                // The avatar URL from the image browser is stored directly in the cached user and
                // the local database. No property request is sent here.
                SettingUserInfoActivity.this.isModify=true;
                String image = data.getStringExtra("url");
                userInfo.headImgPath = image;
                AsyncImageManager.downloadAsync(ivHeadPath, image, R.drawable.yidiangequ_head);

                UserDbHelper.saveUser(userInfo);
                ToastUtil.showOkToast("更换完成");

            }

        }
    }

    /**
     * Runs when a property task finishes. It compares the shared request's key with each
     * SendKeyType value, then writes request.value into the cached user and the matching row. The
     * Boolean argument is not read.
     */
    @Override
    public void onTaskComplete(Boolean aBoolean) {
        if(request!=null){
            isModify =true;
            User user =Constants.getUser();
            if(request.key == ModifyPlayerPropertyTask.SendKeyType.getValue(ModifyPlayerPropertyTask.SendKeyType.nickName)){
                user.nickName =request.value;
                tvNickName.setText(request.value);
                ToastUtil.showOkToast("保存成功");

                // 好友昵称和头像,通知出去
                UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
                // The nickname change is broadcast only when a device with a nonempty id is known.
                if(deviceInfo!=null&&!TextUtils.isEmpty(deviceInfo.deviceId)){
                    ImageBrowserActivity.updateBoxHead(this,deviceInfo.deviceId,user.uid,user.nickName,user.headImgPath,true);
                }

            }else if(request.key== ModifyPlayerPropertyTask.SendKeyType.getValue(ModifyPlayerPropertyTask.SendKeyType.gender)){
                // The value is "1" or "2" from the gender menu, parsed back to the int stored on
                // the user.
                user.gender =Integer.valueOf(request.value);
                tvSex.setText(user.getGenderStr());
                ToastUtil.showOkToast("修改成功");
            }else if(request.key== ModifyPlayerPropertyTask.SendKeyType.getValue(ModifyPlayerPropertyTask.SendKeyType.bornDate)){

                // The saved millis are split back into calendar fields so later pickers start on
                // the saved date.
                user.bornDate = Long.valueOf(request.value);
                datatimes = Long.parseLong(request.value);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(datatimes);
                mYear = calendar2.get(Calendar.YEAR);
                mMonth = calendar2.get(Calendar.MONTH);
                mDay = calendar2.get(Calendar.DAY_OF_MONTH);
                updateDisplay();
                ToastUtil.showOkToast("修改成功");

            }else if(request.key== ModifyPlayerPropertyTask.SendKeyType.getValue(ModifyPlayerPropertyTask.SendKeyType.brief)){
                user.remark = request.value;
                tvremark.setText(request.value);
                // Applies the same alignment rule as setTextGravity, directly to the new text.
                if (tvremark.getLineCount() > 1) {
                    tvremark.setGravity(Gravity.LEFT);
                } else {
                    tvremark.setGravity(Gravity.RIGHT);
                }

                ToastUtil.showOkToast("保存成功");
            }else if(request.key==ModifyPlayerPropertyTask.SendKeyType.getValue(ModifyPlayerPropertyTask.SendKeyType.city)){

                // Province and city are taken from the display string only when it splits into
                // exactly two parts. For example, "A B" gives province A and city B; any other
                // shape updates only the label.
                String[] str = city.split(" ");
                if(str.length==2){
                    user.province =str[0];
                    user.city = str[1];
                }
                tvDistrict.setText(city);
                ToastUtil.showOkToast("修改成功");
            }
          // Runs after every branch, including an unmatched key, so the cached user is saved even
          // when no field changed.
          UserDbHelper.saveUser(user);


        }
    }

    /**
     * Failures and cancels are ignored. The rows keep their old values, since they change only in
     * onTaskComplete.
     */
    @Override
    public void onTaskFailed(String error, int finalCode) {

    }

    @Override
    public void onTaskCancel() {

    }

    @Override
    public void onTaskLoadMoreComplete(Boolean aBoolean) {

    }

    @Override
    public void onBackPressed() {

        // The caller gets RESULT_OK with result true only after a save. Otherwise no result is set
        // and the activity's default RESULT_CANCELED applies.
        if(isModify){
            Intent intent =new Intent();
            intent.putExtra("result",isModify);
            this.setResult(RESULT_OK,intent);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();

    }
}
