package net.lanmenex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;

import com.twilio.conversations.User;

import net.lanmenex.common.util.Utils;

import org.json.JSONObject;

/**
 * The {@code AvatarBaseActivity} is a {@link BaseActivity} from which all activities which need to display an employee
 * Avatar are inheriting
 * */
public abstract class AvatarBaseActivity extends BaseActivity {

    private final String logTag = getClass().getName();

    /**
     * load the Avatar for the user which is in the current activity *
     *
     * if exception -> setFallbackAvatar*/
    protected void loadAvatar(User u, ImageView iv) {
        try {
            JSONObject jsonAtrributes = u.getAttributes().getJSONObject();
            Log.d(logTag, u.getFriendlyName() + " avatar attr");
            String base64 = jsonAtrributes.getString("avatar");
            if (base64 == null) {
                throw new NullPointerException("no avatar");
            }
            Log.d(logTag, u.getFriendlyName() + " base64 to bitmap");
            Bitmap bitmap = Utils.getBitmapFromBase64(base64, 2);
            iv.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(logTag, " on getting avatar from "
                    + (u == null ? null : u.getFriendlyName())
                    + " : " + e.getMessage());
            setFallbackAvatar(R.style.DefaultTheme_Lanmenex, iv);
        }
    }

    /**
     * in case unable to load the Avatar for the user which is in the current activity*/
    protected void setFallbackAvatar(int style, ImageView iv) {
        try {
            ContextThemeWrapper cw = new ContextThemeWrapper(this, style);
            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.default_user_avatar, cw.getTheme()));
        } catch (Exception e) {
            iv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
