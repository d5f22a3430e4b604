/*
 * Implements an action mode on top of an ActionBarContextView. Title, subtitle, the title-optional
 * flag and the custom view are passed to that view, while menu preparation, item clicks and
 * teardown go to the ModeCallback. The public fields must be set before any method runs, because
 * nearly every method dereferences callback or contextView. invalidate first re-prepares the menu
 * through invalidateMenu and then asks the view's presenter holder to show the overflow menu.
 */
package app.menu;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import app.ui3.MenuPresenterHolder;

import menus.MenuCallback;
import menus.MenuModel;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ActionModeWrapper extends BaseActionMode implements MenuCallback {

    public ModeCallback callback;
    public Context context;
    public ActionBarContextView contextView;
    public boolean finished;
    public WeakReference customViewRef;
    public MenuModel menu;

    @Override
    public final void finish() {
        // The flag makes finish report destruction to the callback only once; every later call
        // returns at once.
        if (finished) {
            return;
        }
        finished = true;
        callback.onDestroyActionMode2(this);
    }

    @Override
    public final void invalidate(MenuModel menuModel) {
        invalidateMenu();
        MenuPresenterHolder menuPresenterHolder = contextView.d_3;
        if (menuPresenterHolder != null) {
            menuPresenterHolder.showOverflowMenu();
        }
    }

    @Override
    public final View getCustomView() {
        Reference reference = customViewRef;
        if (reference != null) {
            return (View) reference.get();
        }
        return null;
    }

    @Override
    public final MenuModel getMenu() {
        return menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater is built on each call, from the context view's context rather than the
        // context field.
        return new AppMenuInflater(contextView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public final void invalidateMenu() {
        ModeCallback modeCallback = callback;
        MenuModel menuModel = menu;
        modeCallback.onPrepareActionMode2(this, menuModel);
    }

    @Override
    public final boolean isTitleOptional() {
        return contextView.s;
    }

    @Override
    public final void setCustomView(View view) {
        contextView.setCustomView(view);
        // Only a weak reference is kept, so getCustomView returns null once the view is collected;
        // passing null clears it.
        customViewRef = view != null ? new WeakReference(view) : null;
    }

    @Override
    public final void setSubtitleRes(int i) {
        setSubtitle(context.getString(i));
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        contextView.setSubtitle(charSequence);
    }

    @Override
    public final void setTitleRes(int i) {
        setTitle(context.getString(i));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        contextView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptional(boolean z) {
        this.titleOptionalHint = z;
        contextView.setTitleOptional(z);
    }

    @Override
    public final boolean onMenuItemClicked(MenuModel menuModel, MenuItem menuItem) {
        return callback.onActionItemClicked2(this, menuItem);
    }
}
