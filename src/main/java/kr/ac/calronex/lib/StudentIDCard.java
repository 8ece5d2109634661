/*
 * Shows the logged-in user's mobile student ID: a QR code of the stored user ID, name and
 * department from shared preferences, a photo downloaded by ID, and a clock that updates every
 * second. onCreate adds the activity to ElevenMain's shared activity stack and hands that stack to
 * the helper. It then branches on whether a user ID is stored. With none it starts Login;
 * otherwise it fills the card and starts the clock timer, which onDestroy cancels. The logout
 * button is wired on both branches and writes mostly empty user prefs through the helper before
 * opening Login.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StudentIDCard extends Activity {
    /**
     * onCreate gives the helper this activity and the shared activity stack before initLayout;
     * ClickHandler forwards view clicks to it.
     */
    LibtechActivity helper = new LibtechActivity();
    /**
     * Cleared by the logout handler. onCreate reads the user ID into a local variable of the same
     * name, so this field is not filled there.
     */
    String userId = "";
    String userName = "";
    String userDepart = "";
    String userPhone = "";
    String userToken = "";
    String userPk = "";
    String userGrade = "";
    String userKey = "";
    String confirmLink = "";
    String callbackUrl = "";
    String userExtra = "";
    public int autoRefreshPeriod = 60;
    public int requestCounter = 10;
    /**
     * Set only on the logged-in branch of onCreate, hence the null check in onDestroy.
     */
    private Timer clockTimer;

    /**
     * Encodes text as a QR bitmap. The requested side is 120 dp converted to pixels, then
     * multiplied by density again. At density 2, 120 dp is 240 px, times 2 is 480, and adding 0.5
     * then truncating gives 480. At density 1.5 it is 180 times 1.5, or 270. The bitmap takes its
     * size from the matrix, which the writer may make larger than requested.
     */
    private Bitmap generateQrCode(String myCodeText) throws WriterException {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int size = (int) (dm.density * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.0f, dm) + 0.5f);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        EnumMap<EncodeHintType, Object> enumMap = new EnumMap<>(EncodeHintType.class);
        // The UTF-8 character set hint lets non-ASCII text be encoded.
        enumMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText, BarcodeFormat.QR_CODE, size, size, enumMap);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Dark modules become black and light ones white. Pixels are stored row-major, with
                // a stride equal to the width.
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Forwards view clicks to the helper's handler of the same name.
     */
    public void ClickHandler(View view) {
        this.helper.ClickHandler(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 0 that carries a data intent is handled. The image is
        // read from the fixed temp.jpg path, not from the intent.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String imagePath = Environment.getExternalStorageDirectory() + "/temp.jpg";
            System.out.println("path" + imagePath);
            // decodeFile returns null when the file is missing or not an image, which leaves the
            // view empty.
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
            ((ImageView) findViewById(R.id.ImgLogin)).setImageBitmap(myBitmap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clockTimer != null) clockTimer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        ElevenMain.activityStack.add(this);
        this.helper.currentActivity = this;
        this.helper.activities = ElevenMain.activityStack;
        this.helper.initLayout(this, "모바일학생증", "false");
        // With no stored user ID the activity starts Login but is not finished, and the logout
        // button below is still set up.
        if (this.helper.getUserField(this, "아이디").equals("")) {
            startActivity(new Intent(this, Login.class));
        } else {
            ImageView imageViewQrCode = (ImageView) findViewById(R.id.qrCode);
            TextView loginEntity = (TextView) findViewById(R.id.txtLoginID1);
            TextView loginEntityName = (TextView) findViewById(R.id.txtLoginName1);
            TextView loginEntityPhone = (TextView) findViewById(R.id.txtLoginPhone1);
            TextView loginEntityDepart = (TextView) findViewById(R.id.txtLoginDepart1);
            // Timer tasks run off the UI thread, so the clock text is posted through
            // runOnUiThread. The first tick is at 0 ms, then one follows every 1000 ms, until
            // onDestroy cancels the timer.
            clockTimer = new Timer();
            clockTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    StudentIDCard.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) StudentIDCard.this.findViewById(R.id.txtTime)).setText(new SimpleDateFormat("시간: HH시 mm분 ss초", Locale.KOREA).format(new Date()));
                        }
                    });
                }
            }, 0, 1000);
            String userId = this.helper.getUserField(this, "아이디");
            String shortUserId = userId;
            // IDs of 11 or more characters are cut to their first 9, so 20231234567 becomes
            // 202312345. Shorter IDs, including 10-character ones, stay whole. The short form is
            // shown on the card and used in the photo file name, while the QR code encodes the
            // full ID.
            if (userId.length() >= 11) {
                shortUserId = userId.substring(0, 9);
            }
            SharedPreferences prefs = getSharedPreferences("LibtechUser", MODE_PRIVATE);
            loginEntity.setText(shortUserId);
            loginEntityName.setText(prefs.getString("username", ""));
            loginEntityDepart.setText(prefs.getString("userdepartname", ""));
            ImageView imageView = (ImageView) findViewById(R.id.ImgLogin1);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            try {
                // QR generation runs first. A WriterException jumps to the outer catch, which
                // skips the photo download as well.
                imageViewQrCode.setImageBitmap(generateQrCode(userId));
                try {
                    // Default used only when all three global image prefixes are empty. Otherwise
                    // the first non-empty prefix wins, giving prefix plus short ID plus .jpg.
                    URL imageUrl = new URL("http://images.example/null.jpg");
                    String imageUrl1 = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_IMAGE_URL1;
                    String imageUrl2 = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_IMAGE_URL2;
                    String imageUrl3 = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_IMAGE_URL3;
                    if (!imageUrl1.equals("")) {
                        imageUrl = new URL(imageUrl1 + shortUserId + ".jpg");
                    } else if (!imageUrl2.equals("")) {
                        imageUrl = new URL(imageUrl2 + shortUserId + ".jpg");
                    } else if (!imageUrl3.equals("")) {
                        imageUrl = new URL(imageUrl3 + shortUserId + ".jpg");
                    }
                    // Connecting and decoding happen synchronously here. Any failure, including a
                    // null prefix or a malformed URL, lands in the catch below and leaves the
                    // photo unset while the QR code stays.
                    URLConnection urlConnection = imageUrl.openConnection();
                    urlConnection.connect();
                    BufferedInputStream stream = new BufferedInputStream(urlConnection.getInputStream());
                    // decodeStream returns null for data it cannot decode, which clears the image
                    // view.
                    Bitmap imageBitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    imageView.setImageBitmap(imageBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("User Image", "Error Message " + e.getMessage());
                }
            } catch (WriterException e1) {
                e1.printStackTrace();
            }
        }
        // Set up on both onCreate branches, so the button is visible even right after Login was
        // started.
        Button button = (Button) findViewById(R.id.btnlogout);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the in-memory fields. userPk, userGrade and userKey are kept and passed
                // back to saveUserPrefs, while the other slots are written as empty strings.
                StudentIDCard.this.userId = "";
                StudentIDCard.this.userName = "";
                StudentIDCard.this.userDepart = "";
                StudentIDCard.this.userPhone = "";
                StudentIDCard.this.userToken = "";
                StudentIDCard.this.confirmLink = "";
                StudentIDCard.this.callbackUrl = "";
                StudentIDCard.this.userExtra = "";
                helper.saveUserPrefs(StudentIDCard.this, "", "", "", StudentIDCard.this.userPk, StudentIDCard.this.userGrade, "", StudentIDCard.this.userKey, "", "", "", "", "", "", "");
                Intent intent = new Intent(StudentIDCard.this, Login.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing Login instance in the task and
                // removes the activities above it. NO_HISTORY keeps Login off the back stack once
                // the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                StudentIDCard.this.startActivity(intent);
            }
        });
    }
}
