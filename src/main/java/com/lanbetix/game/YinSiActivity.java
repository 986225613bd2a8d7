/*
 * Gates entry to AppActivity behind a one-time privacy consent stored in the "BXZ_Thief_PrefsFile"
 * preferences. On creation the activity first makes sure a "BXZ_Uid" value exists, then reads
 * "BXZ_AGREE_PRIVACY_KEY". When that flag is false or absent, the policy dialog is shown;
 * otherwise AppActivity opens at once and this activity finishes. The dialog ends only through
 * onClickAgree, which records consent before moving on, or onClickDisagree, which closes without
 * recording anything. The file name and keys are repeated as literals in several methods and must
 * stay identical everywhere.
 */
package com.lanbetix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanbetix.dothief.R;

import java.util.Random;

public class YinSiActivity extends Activity {
    /**
     * 隐私政策显示对话框
     */
    Dialog privacyDialog;

    /**
     * 检查并创建UID（如不存在）
     */
    private void ensureUid() {
        SharedPreferences preferences = getSharedPreferences("BXZ_Thief_PrefsFile", MODE_PRIVATE);
        // The UID is created only when the key is absent, so after the first launch it keeps its
        // original value.
        if (preferences.getString("BXZ_Uid", null) == null) {
            // The UID is five random characters followed by the decimal millisecond timestamp, so
            // two UIDs made in different milliseconds differ even if their random prefixes match.
            String uid = generateRandomCode() + System.currentTimeMillis();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BXZ_Uid", uid);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so onCreate is not blocked by the write.
            editor.apply();
        }
    }

    /**
     * 启动AppActivity并结束当前Activity
     */
    private void openAppActivity() {
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // finish() takes this activity off the back stack, so pressing back in AppActivity does
        // not return to the consent screen.
        finish();
    }

    /**
     * 生成5位随机字符串（大写字母和数字）
     *
     * @return 随机字符串
     */
    public String generateRandomCode() {
        StringBuilder codeBuilder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 5; i++) {
            // nextInt(36) yields 0 to 35, exactly the indices of the 36-character alphabet of 26
            // uppercase letters and 10 digits, so every character can appear and the index never
            // goes out of range.
            codeBuilder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt(random.nextInt(36)));
        }
        return codeBuilder.toString();
    }

    /**
     * 显示隐私政策对话框
     */
    public void showPrivacyDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_privacy_show, null);
        TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
        dialogTitle.setText("隐私政策");
        TextView dialogContent = dialogView.findViewById(R.id.tv_content);
        // The policy text is built in code rather than read from resources, so any wording change
        // has to be made in this literal.
        String content = "怪盗狸狸狸游戏（以下简称狸狸狸）尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，狸狸狸会按照此隐私权政策的规定使用和披露您的个人信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，本游戏不会将这些信息对外披露或向第三方提供。您在同意本游戏服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于游戏服务使用协议不可分割的一部分。\n" +
                "\n" +
                "1. 适用范围\n" +
                "\n" +
                "a) 本为单机游戏，暂时不会需要任何您的个人信息，如果后期需要个人信息，将会更新此隐私政策。\n" +
                "\n" +
                "您了解并同意，以下信息不适用本隐私权政策：\n" +
                "\n" +
                "a) 您在使用本游戏平台提供的搜索服务时输入的关键字信息；\n" +
                "\n" +
                "b) 本游戏收集到的您发布的有关信息数据，包括但不限于参与活动、成交信息及评价详情；\n" +
                "\n" +
                "c) 违反法律规定或违反本游戏规则行为及本游戏已对您采取的措施。\n" +
                "\n" +
                "2. 信息使用\n" +
                "\n" +
                "a) 本游戏不会向任何无关第三方提供、出售、出租、分享或交易您的个人信息，除非事先得到您的许可，或该第三方和本游戏（含本游戏关联公司）单独或共同为您提供服务，且在该服务结束后，其将被禁止访问包括其以前能够访问的所有这些资料。\n" +
                "\n" +
                "b) 本游戏亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播您的个人信息。任何本游戏平台用户如从事上述活动，一经发现，本有权立即终止与该用户的服务协议。\n" +
                "\n" +
                "c) 为服务用户的目的，本游戏可能通过使用您的个人信息，向您提供您感兴趣的信息，包括但不限于向您发出产品和服务信息，或者与本游戏合作伙伴共享信息以便他们向您发送有关其产品和服务的信息（后者需要您的事先同意）。\n" +
                "\n" +
                "3. 信息披露\n" +
                "\n" +
                "在如下情况下，本游戏将依据您的个人意愿或法律的规定全部或部分的披露您的个人信息：\n" +
                "\n" +
                "a) 经您事先同意，向第三方披露；\n" +
                "\n" +
                "b) 为提供您所要求的产品和服务，而必须和第三方分享您的个人信息；\n" +
                "\n" +
                "c) 根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；\n" +
                "\n" +
                "d) 如您出现违反中国有关法律、法规或者本游戏服务协议或相关规则的情况，需要向第三方披露；\n" +
                "\n" +
                "e) 如您是适格的知识产权投诉人并已提起投诉，应被投诉人要求，向被投诉人披露，以便双方处理可能的权利纠纷；\n" +
                "\n" +
                "f) 其它本游戏根据法律、法规或者网站政策认为合适的披露。\n" +
                "\n" +
                "4. 信息存储和交换\n" +
                "\n" +
                "本游戏收集的有关您的信息和资料将保存在本游戏及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或本游戏收集信息和资料所在地的境外并在境外被访问、存储和展示。\n" +
                "\n" +
                "本游戏所需要的权限如下：\n" +
                "\n" +
                "外部存储读写权限\n" +
                "\n" +
                "以上权限仅用于最基本的游戏服务，不会获取包含隐私的其他权限。\n" +
                "\n" +
                "抵制不良游戏，拒绝盗版游戏。\n" +
                "\n" +
                "注意自我保护，谨防受骗上当。\n" +
                "\n" +
                "适度游戏益脑，沉迷游戏伤身。\n" +
                "\n" +
                "合理安排时间，享受健康生活。\n" +
                "\n" +
                "怪盗狸狸狸游戏（以下简称狸狸狸）尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，狸狸狸会按照此隐私权政策的规定使用和披露您的个人信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，本游戏不会将这些信息对外披露或向第三方提供。您在同意本游戏服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于游戏服务使用协议不可分割的一部分。\n" +
                "\n" +
                "1. 适用范围\n" +
                "a) 本为单机游戏，暂时不会需要任何您的个人信息，如果后期需要个人信息，将会更新此隐私政策。\n" +
                "\n" +
                "您了解并同意，以下信息不适用本隐私权政策：\n" +
                "\n" +
                "a) 您在使用本游戏平台提供的搜索服务时输入的关键字信息；\n" +
                "\n" +
                "b) 本游戏收集到的您发布的有关信息数据，包括但不限于参与活动、成交信息及评价详情；\n" +
                "\n" +
                "c) 违反法律规定或违反本游戏规则行为及本游戏已对您采取的措施。\n" +
                "\n" +
                "2. 信息使用\n" +
                "a)本游戏不会向任何无关第三方提供、出售、出租、分享或交易您的个人信息，除非事先得到您的许可，或该第三方和本游戏（含本游戏关联公司）单独或共同为您提供服务，且在该服务结束后，其将被禁止访问包括其以前能够访问的所有这些资料。\n" +
                "\n" +
                "b)本游戏亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播您的个人信息。任何本游戏平台用户如从事上述活动，一经发现，本有权立即终止与该用户的服务协议。\n" +
                "\n" +
                "c)为服务用户的目的，本游戏可能通过使用您的个人信息，向您提供您感兴趣的信息，包括但不限于向您发出产品和服务信息，或者与本游戏合作伙伴共享信息以便他们向您发送有关其产品和服务的信息（后者需要您的事先同意）。\n" +
                "\n" +
                "3. 信息披露\n" +
                "   在如下情况下，本游戏将依据您的个人意愿或法律的规定全部或部分的披露您的个人信息：\n" +
                "   \n" +
                "a) 经您事先同意，向第三方披露；\n" +
                "\n" +
                "b) 为提供您所要求的产品和服务，而必须和第三方分享您的个人信息；\n" +
                "\n" +
                "c) 根据法律的有关规定，或者行政或司法机构的要求\n";
        dialogContent.setText(content);
        // setCancelable(false) keeps the back key from closing the dialog, and together with
        // setCanceledOnTouchOutside(false) below it leaves the agree and disagree callbacks as the
        // only way out.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setView(dialogView)
                .setCancelable(false);
        // show() builds and displays the dialog in one step, and the returned instance is kept in
        // the field so both button callbacks can dismiss it.
        privacyDialog = alertBuilder.show();
        privacyDialog.setCanceledOnTouchOutside(false);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        Window window = privacyDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog covers three fifths of the screen width and four fifths of its height; for a
        // 1080 by 1920 display that is 3240/5 = 648 pixels wide and 7680/5 = 1536 pixels high.
        params.width = (outMetrics.widthPixels * 3 / 5);
        params.height = (outMetrics.heightPixels * 4 / 5);
        // The size is applied after show() so that it replaces the dialog window's default size.
        window.setAttributes(params);
    }

    /**
     * 点击同意时的回调，保存用户同意状态并启动AppActivity
     *
     * @param view 点击的同意按钮
     */
    public void onClickAgree(View view) {
        // 存储隐私政策同意状态
        SharedPreferences preferences = getSharedPreferences("BXZ_Thief_PrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Consent is saved before leaving, so the next onCreate reads true and skips the dialog.
        editor.putBoolean("BXZ_AGREE_PRIVACY_KEY", true);
        editor.apply();
        openAppActivity();
        // finish() only schedules destruction, so the dialog is still attached here and is closed
        // before the activity window goes away.
        privacyDialog.dismiss();
    }

    /**
     * 点击不同意时的回调，直接结束当前Activity
     *
     * @param view 点击的不同意按钮
     */
    public void onClickDisagree(View view) {
        // Nothing is written on refusal, so the flag stays false and the dialog appears again the
        // next time this activity is created.
        finish();
        privacyDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yinsi);
        // The UID is ensured on every launch before the consent check, so it exists whether or not
        // the user has agreed.
        ensureUid();
        SharedPreferences preferences = getSharedPreferences("BXZ_Thief_PrefsFile", MODE_PRIVATE);
        boolean isAgreed = preferences.getBoolean("BXZ_AGREE_PRIVACY_KEY", false);
        if (!isAgreed) {
            showPrivacyDialog();
        } else {
            openAppActivity();
        }
    }
}
