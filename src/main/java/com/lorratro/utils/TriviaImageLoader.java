/*
 * Wraps the library's global ImageLoader in a lazily created singleton. The first getInstance call
 * builds a configuration with a 40 MiB memory cache, a 100 MiB disc cache and 20 loading threads,
 * and initialises the shared loader with it. Later calls return the same wrapper. displayImage
 * loads a bitmap asynchronously at the requested size and sets it on the given view once loading
 * completes.
 */
package com.lorratro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class TriviaImageLoader {

    private static TriviaImageLoader instance = null;

    private static ImageLoader imageLoader;

    private TriviaImageLoader(){

    }

    public static TriviaImageLoader getInstance(Context context){
        if(instance == null) {

            ImageLoaderConfiguration configuracionImageLoader = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheSize(41943040) // 40 MiB
                    .discCacheSize(104857600) // 100 MiB
                    .threadPoolSize(20)
                    .build();

            instance = new TriviaImageLoader();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(configuracionImageLoader);
        }
        return instance;
    }

    public void displayImage(String uri, final ImageView imageView, ImageSize size){
        // Load image, decode it to Bitmap and return Bitmap to callback
        imageLoader.loadImage(uri, size, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The bitmap goes onto the captured imageView, since loadImage is not given a view
                // to bind.
                imageView.setImageBitmap(loadedImage);
            }

        });
    }



}
