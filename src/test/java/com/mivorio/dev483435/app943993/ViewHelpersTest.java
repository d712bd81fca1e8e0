/*
 * Robolectric tests for the app's view helpers: Glide picks up the app's manifest module and
 * decodes ARGB_8888, AspectRatioImageView derives one side from the other and caps at a named
 * ancestor, DetachingRecyclerView drops its adapter once removed, and AnimationStarter animates
 * only views that are not gone. Each test builds its own views. The helpers imageView and exactly
 * supply a 2:1 drawable and exact measure specs.
 */
package com.mivorio.dev483435.app943993;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest
{
	/**
	 * The Robolectric application context, used wherever a test needs no activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception
	{
		// The parser reads Glide module entries from the manifest meta-data, so exactly one entry
		// must be the app's GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		// The decode format is read through reflection; setAccessible lets the call reach the
		// method even if it is not public.
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(context)));
	}

	/**
	 * A null argument leaves that attribute out, so the view falls back to its own default for it.
	 */
	private AspectRatioImageView imageView(String adjust, String parentId, String widthRatio)
	{
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		if (adjust != null) attrs.addAttribute(R.attr.adjust, adjust);
		if (parentId != null) attrs.addAttribute(R.attr.parentId, parentId);
		if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		// The 200 by 100 bitmap fixes the 2:1 width-to-height ratio that every measurement below
		// is traced from.
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static int exactly(int size)
	{
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewSizesOneSideFromTheOther()
	{
		AspectRatioImageView heightFromWidth = imageView("heightFromWidth", null, null);
		// An exact width of 400 gives a height of 400 * 100 / 200 = 200, which the AT_MOST 1000
		// height allows.
		heightFromWidth.measure(exactly(400), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(400, heightFromWidth.getMeasuredWidth());
		assertEquals(200, heightFromWidth.getMeasuredHeight());

		AspectRatioImageView widthFromHeight = imageView("widthFromHeight", null, null);
		// An exact height of 50 gives a width of 50 * 200 / 100 = 100.
		widthFromHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), exactly(50));
		assertEquals(100, widthFromHeight.getMeasuredWidth());
		assertEquals(50, widthFromHeight.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewCapsAtTheNamedAncestor()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout ancestor = new FrameLayout(activity);
		// A framework id serves as the ancestor's id, so the parentId attribute can name it as
		// "@android:id/button1".
		ancestor.setId(android.R.id.button1);
		FrameLayout holder = new FrameLayout(activity);
		ancestor.addView(holder);
		AspectRatioImageView view = imageView("heightFromWidth", "@android:id/button1", "0.5");
		holder.addView(view);
		// Attaching the hierarchy to the activity puts the ancestor on the view's parent chain
		// before measuring.
		activity.setContentView(ancestor, new ViewGroup.LayoutParams(800, 600));

		// Half the ancestor's 800 px width caps the width at 400, so the 2:1 drawable is 200 high.
		view.measure(exactly(800), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredHeight());

		// An id that names no ancestor leaves the size to the drawable alone.
		AspectRatioImageView stray = imageView("heightFromWidth", "@android:id/button2", "0.5");
		holder.addView(stray);
		stray.measure(exactly(800), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// With no cap, the exact 800 width gives 800 * 100 / 200 = 400.
		assertEquals(400, stray.getMeasuredHeight());
	}

	@Test
	public void detachedRecyclerViewDropsItsAdapter()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		// The layout manager lets the RecyclerView lay out the three items while it is attached.
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 3;
			}
		});
		FrameLayout root = new FrameLayout(activity);
		root.addView(list);
		activity.setContentView(root);
		// While the list is attached, its adapter is kept.
		assertTrue(list.getAdapter() != null);

		// Removing the list detaches it from the window, which is when the adapter must be
		// cleared.
		root.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void animationStarterAnimatesALiveViewButNotAGoneOne()
	{
		View visible = new View(context);
		Animation fade = new AlphaAnimation(0f, 1f);
		// run is called directly rather than posted, so the animation is set before the assertion.
		new AnimationStarter(visible, fade).run();
		assertSame(fade, visible.getAnimation());

		View gone = new View(context);
		gone.setVisibility(View.GONE);
		new AnimationStarter(gone, new AlphaAnimation(0f, 1f)).run();
		// A gone view is skipped, so it has no animation set.
		assertNull(gone.getAnimation());
	}
}
