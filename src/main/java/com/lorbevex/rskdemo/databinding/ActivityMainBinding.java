/*
 * Holds direct references to the views of the activity_main layout, so the activity reaches them
 * without repeated lookups. inflate builds the view tree from the layout and hands it to bind.
 * bind finds each required child by id and builds the binding only when all fourteen are found;
 * the first missing view aborts with an exception naming its resource. getRoot returns the
 * ConstraintLayout root, which the activity passes to setContentView.
 */
package com.lorbevex.rskdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorbevex.rskdemo.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot.
   */
  private final ConstraintLayout rootView;

  /**
   * Each public view field is found under the root by its id in bind and is never reassigned.
   */
  public final Button btnStart;

  public final Button btnStop;

  public final CheckBox checkRepeat;

  public final ImageView imageView;

  public final TextView samtext;

  public final CheckBox saveCode;

  public final TextView textAddress;

  public final TextView textFailCount;

  public final TextView textIdNumber;

  public final TextView textMaxTimeCost;

  public final TextView textResult;

  public final TextView textSuccessCount;

  public final TextView textTimeCost;

  public final LinearLayout topBar;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private ActivityMainBinding(
      ConstraintLayout rootView,
      Button btnStart,
      Button btnStop,
      CheckBox checkRepeat,
      ImageView imageView,
      TextView samtext,
      CheckBox saveCode,
      TextView textAddress,
      TextView textFailCount,
      TextView textIdNumber,
      TextView textMaxTimeCost,
      TextView textResult,
      TextView textSuccessCount,
      TextView textTimeCost,
      LinearLayout topBar
  ) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.checkRepeat = checkRepeat;
    this.imageView = imageView;
    this.samtext = samtext;
    this.saveCode = saveCode;
    this.textAddress = textAddress;
    this.textFailCount = textFailCount;
    this.textIdNumber = textIdNumber;
    this.textMaxTimeCost = textMaxTimeCost;
    this.textResult = textResult;
    this.textSuccessCount = textSuccessCount;
    this.textTimeCost = textTimeCost;
    this.topBar = topBar;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, then adds the root
    // itself. A given parent is still passed so the inflater can build layout params for the root.
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Holds the id of the view being looked up, so after a break it names the view that was
    // missing.
    int id;
    // Labelled block: each lookup breaks out on null, which skips the constructor and falls
    // through to the exception below. Lookups run in field order, so when two views are missing
    // only the first one is reported.
    missingId: {
      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.checkRepeat;
      CheckBox checkRepeat = ViewBindings.findChildViewById(rootView, id);
      if (checkRepeat == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.samtext;
      TextView samtext = ViewBindings.findChildViewById(rootView, id);
      if (samtext == null) {
        break missingId;
      }

      id = R.id.saveCode;
      CheckBox saveCode = ViewBindings.findChildViewById(rootView, id);
      if (saveCode == null) {
        break missingId;
      }

      id = R.id.textAddress;
      TextView textAddress = ViewBindings.findChildViewById(rootView, id);
      if (textAddress == null) {
        break missingId;
      }

      id = R.id.textFailCount;
      TextView textFailCount = ViewBindings.findChildViewById(rootView, id);
      if (textFailCount == null) {
        break missingId;
      }

      id = R.id.textIdNumber;
      TextView textIdNumber = ViewBindings.findChildViewById(rootView, id);
      if (textIdNumber == null) {
        break missingId;
      }

      id = R.id.textMaxTimeCost;
      TextView textMaxTimeCost = ViewBindings.findChildViewById(rootView, id);
      if (textMaxTimeCost == null) {
        break missingId;
      }

      id = R.id.textResult;
      TextView textResult = ViewBindings.findChildViewById(rootView, id);
      if (textResult == null) {
        break missingId;
      }

      id = R.id.textSuccessCount;
      TextView textSuccessCount = ViewBindings.findChildViewById(rootView, id);
      if (textSuccessCount == null) {
        break missingId;
      }

      id = R.id.textTimeCost;
      TextView textTimeCost = ViewBindings.findChildViewById(rootView, id);
      if (textTimeCost == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnStart, btnStop, checkRepeat,
          imageView, samtext, saveCode, textAddress, textFailCount, textIdNumber, textMaxTimeCost,
          textResult, textSuccessCount, textTimeCost, topBar);
    }
    // Resolves the numeric id to its resource name, so the failure message names the view id
    // instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
