/*
 * Shows the about screen: the program name with its version, contact and web links, and a randomly
 * chosen tiled background image. onCreate loads the asset fonts into the typeface fields and
 * inflates the layout. Each onResume then picks one of nine background bitmaps, styles the text
 * views, and tiles the image through fixBackgroundRepeat. The action bar's home button closes the
 * screen.
 */
package wck.tools.riboot.activity;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Random;

import wck.tools.riboot.R;
import wck.tools.riboot.component.ScrollViewEx;

public class A_About extends SherlockActivity {
   /**
    * Debug output is guarded by Log.isLoggable, so these messages appear only when this tag's log
    * level has been set to DEBUG or lower; the default level is INFO.
    */
   private final String _TAG = "wck.A_About";

   /**
    * Typeface fields are filled by loadFonts during onCreate and read later in onResume, so
    * loadFonts must run first.
    */
   Typeface tfAc = null;
   Typeface tfAmadeus = null;
   Typeface tfSketchy = null;
   Typeface tfDejaVuSansMono = null;
   Typeface tfJokerman = null;
   Typeface tfLucon = null;

   /**
    * Fonts are loaded before the layout is inflated, so the typefaces exist by the time onResume
    * styles the views.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "onCreate()");
      super.onCreate(savedInstanceState);

      loadFonts();
      setContentView(R.layout.layout_activity_about);

      // Enabling the home button together with the up arrow makes taps arrive at
      // onOptionsItemSelected as android.R.id.home.
      this.getSupportActionBar().setHomeButtonEnabled(true);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }

   /**
    * Each font is read from the app's assets folder under fonts/, and the resulting Typeface is
    * kept in its field for the life of the activity.
    */
   private void loadFonts() {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "loadFonts()");
      AssetManager assetManager = getResources().getAssets();
      tfJokerman = Typeface.createFromAsset(assetManager, "fonts/jokerman.ttf");
      tfLucon = Typeface.createFromAsset(assetManager, "fonts/lucon.ttf");
      tfAmadeus = Typeface.createFromAsset(assetManager, "fonts/amadeus.ttf");
      tfSketchy = Typeface.createFromAsset(assetManager, "fonts/sketchy.ttf");
      tfDejaVuSansMono = Typeface.createFromAsset(assetManager, "fonts/dejavusansmono.ttf");
   }

   /**
    * The home/up button just finishes this activity, returning to whatever is below it in the back
    * stack. All other items go to the superclass, whose return value is passed through.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "onOptionsItemSelected()");

      boolean itemHandled;
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            itemHandled = true;
            break;

         default:
            itemHandled = super.onOptionsItemSelected(item);
      }
      return itemHandled;
   }

   /**
    * This runs on every resume, so the background is chosen again each time the user comes back to
    * the screen and may differ from the last one.
    */
   @Override
   protected void onResume() {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "onResume()");
      super.onResume();

      ScrollViewEx view = (ScrollViewEx) findViewById(R.id.activity_about_scroll_view_ex);
      Bitmap bitmap;

      Random random = new Random();
      // nextInt(9) returns 0 through 8, one value for each background case in the switch below.
      int imageIndex = random.nextInt(9);

      TextView programTitleTextView = (TextView) view.findViewById(R.id.text_view_program_title);
      TextView planetblenderTextView = (TextView) view.findViewById(R.id.text_view_planetblender_http);
      TextView planetblender = (TextView) view.findViewById(R.id.text_view_planetblender);
      TextView contactEmailTextView = (TextView) view.findViewById(R.id.text_view_mailto);

      // These are ARGB ints with a full 0xFF alpha, so the link colours are opaque.
      planetblenderTextView.setLinkTextColor(0xFF4CF8D6);
      contactEmailTextView.setLinkTextColor(0xFF6EF84C);

      // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
      // text into clickable links.
      Linkify.addLinks(planetblenderTextView, Linkify.ALL);
      Linkify.addLinks(contactEmailTextView, Linkify.ALL);

      final String packageName = this.getApplicationContext().getPackageName();
      String programTitle = "";
      try
      {
         // Flags of 0 request only the basic PackageInfo, which is enough for versionName. For
         // example, an app name of "Riboot" with version "1.2" gives "Riboot 1.2".
         final String versionName = this.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
         programTitle = getResources().getString(R.string.app_name) + " " + versionName;
      }
      catch (final PackageManager.NameNotFoundException e1)
      {
         // Looking up the app's own package should not fail, but if it does the title still shows
         // the name, with a question mark in place of the version.
         programTitle = getResources().getString(R.string.app_name) + " Version ?";
      }

      programTitleTextView.setText(programTitle);
      programTitleTextView.setTypeface(tfAmadeus);
      // The single-argument setTextSize treats the value as scaled pixels (sp), so the title also
      // follows the user's font-size setting.
      programTitleTextView.setTextSize(25.0f);
      
      planetblenderTextView.setTypeface(Typeface.MONOSPACE);
      contactEmailTextView.setTypeface(Typeface.MONOSPACE);
      planetblender.setTypeface(Typeface.MONOSPACE);

      // Each case decodes its own bitmap and sets it as the scroll view background. It then calls
      // fixBackgroundRepeat so the image tiles instead of stretching.
      switch (imageIndex){
         case 8:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_smash);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_smash");
            break;

         case 7:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_ringworks);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_ringworks");
            break;

         case 6:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_pixilized);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_pixilized");
            break;

         case 5:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_mosiac);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_mosiac");
            break;

         case 4:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_glass_tile);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_glass_tile");
            break;

         case 3:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_flowerbed);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_flowerbed");
            break;

         case 2:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_felt_tip_marker);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_felt_tip_marker");
            break;

         case 1:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_cubist);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_cubist");
            break;

         case 0:
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.about_background_clothify);
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            fixBackgroundRepeat(view);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "R.drawable.about_background_clothify");
            break;
            
          default:
             if (Log.isLoggable(_TAG, Log.DEBUG))
                Log.d(_TAG, "RESOURCE NOT FOUND");
             break;
      }

      setContentView(view);
   }

   /**
    * The view's background must already be set before this is called. Without REPEAT tiling, a
    * BitmapDrawable background is stretched to fill the view.
    */
   public void fixBackgroundRepeat(View view) {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "fixBackgroundRepeat()");

      Drawable bg = view.getBackground();
      // A view with no background, or with a background that is not a bitmap, is left unchanged.
      if (bg != null) {
         if (bg instanceof BitmapDrawable) {
            BitmapDrawable bmp = (BitmapDrawable) bg;
            bmp.mutate(); // make sure that we aren't sharing state anymore
            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "fixed background repeat");
         }
      }
   }

   /**
    * Only logs when the activity object is garbage-collected, then defers to Object.finalize.
    */
   @Override
   protected void finalize() throws Throwable {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "finalize()");
      super.finalize();
   }

}
