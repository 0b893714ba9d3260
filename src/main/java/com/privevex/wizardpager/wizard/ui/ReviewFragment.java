/*
 * Registers itself as a model listener in onAttach and removes itself in onDetach. On each change
 * it rebuilds the item list by asking every page in the current sequence for its review items. The
 * adapter reads only mCurrentReviewItems, which is replaced whole and then announced. A row tap
 * sends that item's page key back to the activity, which moves the pager to that page.
 */
package com.privevex.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.commonUtil.ImageUtil;
import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.AbstractWizardModel;
import com.privevex.wizardpager.wizard.model.ModelCallbacks;
import com.privevex.wizardpager.wizard.model.Page;
import com.privevex.wizardpager.wizard.model.ReviewItem;

import java.util.ArrayList;

/**
 * Last wizard step: every page's answers in page order. It follows the model, so an answer changed
 * on another page shows here at once; tapping a line goes back to the page that asked for it.
 */
public class ReviewFragment extends Fragment implements ModelCallbacks {
    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    /**
     * Always replaced by a new list rather than edited in place, so the adapter sees either the
     * old list or the new one.
     */
    private ArrayList<ReviewItem> mCurrentReviewItems = new ArrayList<ReviewItem>();
    /**
     * Created with the fragment, before any view exists, because onAttach already fills the items
     * and notifies the adapter.
     */
    private ReviewAdapter mReviewAdapter = new ReviewAdapter();

    /**
     * Implemented by the hosting activity: onGetModel supplies the model to follow, and
     * onEditScreenAfterReview receives the key of a tapped line.
     */
    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_list, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.wizard_review_title);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(mReviewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mCurrentReviewItems, the same list the adapter shows, so
                // the tapped row maps to its item.
                mCallbacks.onEditScreenAfterReview(mCurrentReviewItems.get(position).getPageKey());
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks");
        }

        mCallbacks = (Callbacks) activity;
        // The model is fetched and followed at attach time, and the list is filled at once, so
        // rows are ready before onCreateView sets the adapter.
        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
        onPageTreeChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        // Without this the model would keep calling a fragment that is no longer attached.
        mWizardModel.unregisterListener(this);
    }

    @Override
    public void onPageTreeChanged() {
        // A tree change is handled as a full rebuild; null marks that no single page caused it.
        onPageDataChanged(null);
    }

    @Override
    public void onPageDataChanged(Page changedPage) {
        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
        // Every page is asked, whichever one changed; for example, a birthday edit also rebuilds
        // the name and tag lines.
        for (Page page : mWizardModel.getCurrentPageSequence()) {
            page.getReviewItems(reviewItems);
        }
        mCurrentReviewItems = reviewItems;
        mReviewAdapter.notifyDataSetChanged();
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCurrentReviewItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentReviewItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions; they are not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // A recycled row is reused as it is, so every view below, visibility included, is set
            // again; otherwise an earlier item's picture or text would show through.
            View rootView = convertView != null ? convertView : getActivity().getLayoutInflater()
                    .inflate(R.layout.wizard_review_item, container, false);
            ReviewItem reviewItem = mCurrentReviewItems.get(position);
            ((TextView) rootView.findViewById(R.id.wizard_review_title)).setText(reviewItem.getTitle());

            // An image item holds a local file path: the picture is shown instead of the path.
            TextView valueView = (TextView) rootView.findViewById(R.id.wizard_review_value);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.wizard_review_image);
            String value = reviewItem.getDisplayValue();
            // An image item with a null path falls to the text branch and shows the empty hint.
            if (reviewItem.isImage() && value != null) {
                valueView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // The bitmap is decoded through ImageUtil with 120 and 120 each time the row is
                // bound, on the UI thread.
                imageView.setImageBitmap(ImageUtil.getSmallBitmapEx(value, 120, 120));
            } else {
                imageView.setVisibility(View.GONE);
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(value);
                // The hint shows for an empty or null value, such as a page not yet answered.
                valueView.setHint(R.string.wizard_review_empty);
            }
            return rootView;
        }
    }
}
