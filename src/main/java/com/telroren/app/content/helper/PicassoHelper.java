/*
 * Loads images into ImageViews through Picasso from the local cache first, and retries over the
 * network when that fails. Each load makes an OFFLINE request with the caller's tag, placeholder
 * and transforms. Its failure callback issues a second, HIGH priority request that also sets the
 * error image and takes the caller's callback, so the caller sees success from either attempt but
 * failure only from the retry. The URL overloads resolve paths with AppGlobal.getPhotoUrl and can
 * add a blur. Preloading uses the objTag field and the sMapPreloadImage registry, which
 * cancelPreloadImage cancels and clears.
 */
package com.telroren.app.content.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.telroren.app.content.global.AppGlobal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class PicassoHelper {
    /**
     * Tag given to every preload request and cancelled by cancelPreloadImage; the load methods
     * take their own objTag parameter, which hides this field inside them.
     */
    public static String objTag = new String("PreloadData");
    /**
     * URLs whose preload is in progress, each mapped to the off-screen ImageView it loads into;
     * the map is created lazily, and an entry is removed when its final attempt finishes, whatever
     * the outcome.
     */
    public static Map<String,ImageView> sMapPreloadImage;

    /**
     * The overloads without a transformation, callback or blur pass null down to the full URL
     * version.
     */
    public static void load(final Context context, final Object objTag, final String url, ImageView image, final int drawHolderId, final int drawErrorId){
        load(context,objTag,url,image,drawHolderId,drawErrorId,null);
    }
    public static void load(final Context context, final Object objTag, final String url, ImageView image, final int drawHolderId, final int drawErrorId, Transformation trans){
        load(context,objTag,url,image,drawHolderId,drawErrorId,trans, null);
    }
    public static void load(final Context context, final Object objTag, final String url, ImageView image, final int drawHolderId, final int drawErrorId, Transformation trans, Callback callback){
        load(context,objTag,url,image,drawHolderId,drawErrorId,trans, callback , null);
    }
    /**
     * File version: the first attempt sets no error image, so a failed offline load falls through
     * to a normal request that shows drawErrorId and reports to the caller's callback, which may
     * be null.
     */
    public static void load(Context context, Object objTag, File f, ImageView image, int drawHolderId, int drawErrorId, Transformation trans, Callback callback){
        Picasso picasso = Picasso.with(context);
        RequestCreator creator = picasso.load(f);
        creator.networkPolicy(NetworkPolicy.OFFLINE);
        creator.placeholder(drawHolderId);
        creator.tag(objTag);
        if(trans!=null) creator.transform(trans);
        creator.into(image,new Callback() {
            @Override
            public void onSuccess() {
                if(callback != null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                RequestCreator creator2 = picasso.load(f);
                creator2.placeholder(drawHolderId);
                creator2.error(drawErrorId);
                creator2.tag(objTag);
                creator2.priority(Picasso.Priority.HIGH);
                if(trans!=null) creator2.transform(trans);
                creator2.into(image,callback);
            }
        });
    }
    public static void load(final Context context, final Object objTag, final String url, ImageView image, final int drawHolderId, final int drawErrorId, Transformation trans, Callback callback,BlurConfig config){
        final Picasso picasso = Picasso.with(context);
        RequestCreator creator = picasso.load(AppGlobal.getPhotoUrl(url));
        creator.networkPolicy(NetworkPolicy.OFFLINE);
        // Placeholder and error image are set only for ids above zero, so 0 means none.
        if(drawHolderId>0) creator.placeholder(drawHolderId);
        creator.tag(objTag);
        if(config!=null){
            if(config.radius>=0||config.sampling>=0){
                // The condition reduces to sampling >= 0: BlurConfig(25, 3) uses the
                // radius-and-sampling blur, while BlurConfig(25), with sampling -1, uses the
                // radius-only blur. A config with both values negative adds no blur.
                if(config.radius>=0&&config.sampling>=0||config.sampling>=0){
                    creator.transform(new BlurTransformation(context,config.radius,config.sampling));
                }else{
                    creator.transform(new BlurTransformation(context,config.radius));
                }

            }
        }
        // The caller's transformation is added after the blur, so it runs on the blurred image.
        if(trans!=null) creator.transform(trans);
        creator.into(image,new Callback() {
            @Override
            public void onSuccess() {
                if(callback != null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                // The retry rebuilds the same request without the offline policy, at HIGH priority
                // and with the error image, and hands the caller's callback straight to Picasso.
                RequestCreator creator2 = picasso.load(AppGlobal.getPhotoUrl(url));
                if(drawHolderId>0)creator2.placeholder(drawHolderId);
                if(drawErrorId>0)creator2.error(drawErrorId);
                creator2.tag(objTag);
                creator2.priority(Picasso.Priority.HIGH);
                if(config!=null){
                    if(config.radius>=0||config.sampling>=0){
                        if(config.radius>=0&&config.sampling>=0||config.sampling>=0){
                            creator2.transform(new BlurTransformation(context,config.radius,config.sampling));
                        }else{
                            creator2.transform(new BlurTransformation(context,config.radius));
                        }

                    }
                }
                if(trans!=null) creator2.transform(trans);
                creator2.into(image,callback);
            }
        });
    }
    /**
     * Blur settings, where -1 marks a value as unset; the outer class reads the private fields
     * directly.
     */
    public static class BlurConfig{
        private int radius=-1;
        private int sampling = -1;

        public BlurConfig(int radius) {
            this.radius = radius;
        }
        public BlurConfig(int radius, int sampling) {
            this.radius = radius;
            this.sampling = sampling;
        }
    }
    /**
     * Cancels every request tagged with objTag and empties the registry, so a later preloadImage
     * for the same URL starts again.
     */
    public static void cancelPreloadImage(Context context){
        if(sMapPreloadImage==null )sMapPreloadImage = new HashMap<>();
        Picasso.with(context).cancelTag(objTag);
        sMapPreloadImage.clear();
    }
    public static void preloadImage(final Context context, final String url){
        if(sMapPreloadImage==null )sMapPreloadImage = new HashMap<>();
        // A URL already in the registry is skipped, so each URL has only one preload running at a
        // time.
        if(sMapPreloadImage.containsKey(url)){
            return;
        }else{
            // Loads into a new ImageView that is never shown, only to fill Picasso's cache; the
            // map entry keeps a reference to it while the request runs.
            final ImageView image = new ImageView(context);
            sMapPreloadImage.put(url,image);
           final Picasso picasso =  Picasso.with(context);
           RequestCreator creator = picasso.load(AppGlobal.getPhotoUrl(url));
           creator.networkPolicy(NetworkPolicy.OFFLINE);
           creator.tag(objTag);
           creator.into(image, new Callback() {
               @Override
               public void onSuccess() {
                    if(sMapPreloadImage.containsKey(url)){
                           sMapPreloadImage.remove(url);
                       }
               }

               @Override
               public void onError() {
                   // The offline miss is retried over the network at LOW priority; both outcomes
                   // of the retry remove the entry, so a failed URL can be preloaded again later.
                   RequestCreator creator2  = picasso.load(AppGlobal.getPhotoUrl(url));
                   creator2.tag(objTag);
                   creator2.priority(Picasso.Priority.LOW);
                   creator2.into(image, new Callback() {
                       @Override
                       public void onSuccess() {
                           if(sMapPreloadImage.containsKey(url)){
                               sMapPreloadImage.remove(url);
                           }
                       }

                       @Override
                       public void onError() {
                           if(sMapPreloadImage.containsKey(url)){
                               sMapPreloadImage.remove(url);
                           }
                       }
                   });
               }
           });
        }


    }

}
