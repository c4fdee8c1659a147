/*
 * Composes a post made of a topic, text and up to nine images, then hands it to the presenter to
 * publish. initView reads intent extras, wires the input panel controller and Rx click and text
 * streams, and fills the shared selectedImagePaths list. A shared image (type_form 1) or a shared
 * link (type_form 2) can seed that list. The quick-switch panel, album results (request 2) and
 * preview results (request 3) later rebuild the list. SelectTopicActivity results (request 1)
 * replace the topic and its id. onDestroy releases the presenter, clears ImageCacheManager and
 * deletes the seeded temporary file.
 */
package me.obvenia.obvenia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Bind;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.SelectedImageAdapter;
import me.obvenia.obvenia.model.ExpressionBaseModel;
import me.obvenia.obvenia.presenter.InformationPubPresenter;
import me.obvenia.obvenia.util.ImageCacheManager;
import me.obvenia.obvenia.util.InputPanelController;
import me.obvenia.obvenia.widget.ExpressionPanelView;
import me.obvenia.obvenia.widget.FeedBottomActionView;
import me.obvenia.obvenia.widget.FeedImageQuickSwitchView;
import me.obvenia.obvenia.widget.VerticalImageSpan;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/*
 * 话题发布界面activity
 */

public class InformationPubActivity extends BaseActivity3 {

    /**
     * These view fields are set by InformationPubActivity$$ViewBinder.bind and nulled by its
     * unbind.
     */
    @Bind(R.id.et_topic) EditText et_topic;
    @Bind(R.id.iv_select_topic) ImageView iv_select_topic;
    @Bind(R.id.tv_words) EditText tv_words;
    @Bind(R.id.v_input_txt_start) ImageView v_input_txt_start;
    @Bind(R.id.v_expression_start) ImageView v_expression_start;
    @Bind(R.id.v_image_quick_switch_start) ImageView v_image_quick_switch_start;
    @Bind(R.id.v_show_lociation) ImageView v_show_lociation;
    @Bind(R.id.btn_submit) Button btn_submit;

    @Bind(R.id.recycler_selected_list) RecyclerView recycler_selected_list;
    //选中的图片的路径
    private ArrayList<String> selectedImagePaths = new ArrayList<String>();

    private InformationPubPresenter presenter;
    /**
     * originalTopicContent is the topic text that belongs to topicId. submitTopic compares the
     * edited topic with it and sends -1 as the id when they differ.
     */
    private String topicContent, originalTopicContent;

    private String content;
    private String url;
    private String title;
    /**
     * -1 means no existing topic. It is the value when the "topic_id" extra is absent or the topic
     * text was changed.
     */
    private int topicId;
    //来源类型：1 带图片，2 带链接分享
    private int formType;
    /**
     * This is the seeded image for type 1. It is listed first and deleted by discardTempImage.
     */
    private String imagePath;
    private String iconUrl;
    /**
     * This is the local file of the link icon for type 2. It is shown as the first image and
     * deleted by discardTempImage.
     */
    private String iconFilePath;
    //进入过图片预览后不再自动加入来源图片
    private boolean previewed = false;
    /**
     * Set to "#" + url + "[电台]#" and used by applyLinkSpan to find the text range that becomes the
     * clickable image.
     */
    private String linkTag;
    //预览选择图片的adapter
    private SelectedImageAdapter selectedImageAdapter;
    @Bind(R.id.v_bottom_panel) FeedBottomActionView v_bottom_panel;
    @Bind(R.id.v_express_panel) ExpressionPanelView v_express_panel;
    @Bind(R.id.v_image_quick_switch_panel) FeedImageQuickSwitchView v_image_quick_switch_panel;

    private InputPanelController inputPanelController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_pub);
        // The presenter must exist before initView, which uses it to request a default topic and
        // to hold subscriptions.
        presenter = new InformationPubPresenter(this);
        initView();
    }

    private void initView() {
        topicId = getIntent().getIntExtra("topic_id", -1);
        topicContent = getIntent().getStringExtra("topic_content");
        originalTopicContent = topicContent;
        // If no topic was passed in, the presenter is asked for a default one.
        if (TextUtils.isEmpty(originalTopicContent)) {
            presenter.requestDefaultTopic();
        }

        // Ties the bottom panel and the three tab buttons to the topic and text edit fields. The
        // three listeners below keep the tab icons' selected states in step with the panel.
        inputPanelController = InputPanelController.with(InformationPubActivity.this)
                .setBottomPanel(v_bottom_panel).setContentArea((View) tv_words).setInputEditText(tv_words).setTopicEditText(et_topic)
                .setEmotionButton(v_expression_start).setTextButton(v_input_txt_start).setImageButton(v_image_quick_switch_start).build();
        inputPanelController.setTextMessageButtonPerformListener(this::resetInputTabs);
        inputPanelController.setEmotionButtonPerformListener(this::onExpressionTabChanged);
        inputPanelController.setImageButtonPerformListener(this::onImageTabChanged);

        // Posted to the bottom panel's message queue, so these run after initView returns, in this
        // order. They reach the panel's child views through getImageQuickSwitchView and
        // getExpressionPanelView.
        v_bottom_panel.post(this::bindImageMoreAction);
        v_bottom_panel.post(this::bindImageSelectionListener);
        v_bottom_panel.post(this::limitImageSelection);
        v_bottom_panel.post(this::bindExpressionItemClick);
        v_bottom_panel.post(this::bindExpressionDelete);
        // Each subscription is given to the presenter, and presenter.release() is called in
        // onDestroy.
        Subscription selectTopicSubscription = RxView.clicks(iv_select_topic).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSelectTopicClicked);
        presenter.addSubscription(selectTopicSubscription);
        Subscription wordsSubscription = RxTextView.afterTextChangeEvents(tv_words).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTopicTextChanged);
        presenter.addSubscription(wordsSubscription);
        Subscription locationSubscription = RxView.clicks(v_show_lociation).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLocationClicked);
        presenter.addSubscription(locationSubscription);
        Subscription submitSubscription = RxView.clicks(btn_submit).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubmitClicked);
        presenter.addSubscription(submitSubscription);

        if (!TextUtils.isEmpty(topicContent)) {
            et_topic.setText("#" + topicContent);
        }
        // Location starts selected, so submitTopic passes showSiteInfo as true unless the user
        // turns it off.
        v_show_lociation.setSelected(true);

        recycler_selected_list.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler_selected_list.setLayoutManager(linearLayoutManager);
        // The adapter receives selectedImagePaths itself. The code below changes that list and
        // then calls notifyDataSetChanged.
        selectedImageAdapter = new SelectedImageAdapter(this, selectedImagePaths);
        // A missing "type_form" extra gives -1, and then neither seeding branch runs.
        formType = getIntent().getIntExtra("type_form", -1);
        if (formType == 1) {
            imagePath = getIntent().getStringExtra("image_path");
            selectedImagePaths.add(imagePath);
            selectedImageAdapter.notifyDataSetChanged();
        } else if (formType == 2) {
            title = getIntent().getStringExtra("title");
            iconUrl = getIntent().getStringExtra("icon_url");
            content = getIntent().getStringExtra("content");
            url = getIntent().getStringExtra("url");
            iconFilePath = getIntent().getStringExtra("icon_file_path");
            selectedImagePaths.add(iconFilePath);
            selectedImageAdapter.notifyDataSetChanged();
            fillForwardedContent();
        }
        // The adapter serves as the Observable source and emits clicked item positions as
        // Integers. Each position opens the preview at that index.
        presenter.addSubscription(Observable.create(selectedImageAdapter).subscribe(this::onImageItemClicked));
        recycler_selected_list.setAdapter(selectedImageAdapter);

        // Called last, after all buttons, listeners and the text have been set up.
        inputPanelController.init();
    }

    void resetInputTabs() {
        showTextInputTab();
    }

    void onExpressionTabChanged(final boolean selected) {
        toggleExpressionTab(selected);
    }

    void onImageTabChanged(final boolean selected) {
        toggleImageTab(selected);
    }

    void bindImageMoreAction() {
        v_bottom_panel.getImageQuickSwitchView().setOnMoreActionClickListener(this::openAlbum);
    }

    void bindImageSelectionListener() {
        v_bottom_panel.getImageQuickSwitchView().setSelectedChangeListener(this::refreshSelectedImages);
    }

    void limitImageSelection() {
        v_bottom_panel.getImageQuickSwitchView().setMaxSelected(9);
    }

    void bindExpressionItemClick() {
        v_bottom_panel.getExpressionPanelView().setOnExpressionItemClickListener(this::onExpressionSelected);
    }

    void bindExpressionDelete() {
        v_bottom_panel.getExpressionPanelView().setOnExpressionDeleteEmotionListener(this::sendBackspace);
    }

    void onSelectTopicClicked(final Void v) {
        openSelectTopic();
    }

    /**
     * Non-empty text turns the button to the active colour. Empty text leaves the colour to the
     * image count, so with no text and no images the button turns grey.
     */
    void onTopicTextChanged(final TextViewAfterTextChangeEvent onTextChanged) {
        if (!TextUtils.isEmpty(onTextChanged.editable().toString())) {
            btn_submit.setTextColor(Color.parseColor("#00b8d0"));
        } else {
            updateSubmitButton();
        }
    }

    /**
     * Acts as a toggle. If location is selected it is stopped and deselected; otherwise it is
     * started and selected.
     */
    void onLocationClicked(final Void v) {
        if (v_show_lociation.isSelected()) {
            presenter.stopLocation();
            v_show_lociation.setSelected(false);
        } else {
            presenter.startLocation();
            v_show_lociation.setSelected(true);
        }
    }

    void onSubmitClicked(final Void v) {
        submitTopic();
    }

    void onImageItemClicked(final Integer pos) {
        openPreview(pos);
    }

    //分享内容：标题 + 可点击的链接标签
    private void fillForwardedContent() {
        // Clears the field and builds title followed by linkTag. For example, title "News" and url
        // "u" give "News#u[电台]#".
        tv_words.setText("");
        final Editable editableText = tv_words.getText();
        editableText.append(title);
        linkTag = "#" + url + "[电台]#";
        editableText.append(linkTag);
        applyLinkSpan(editableText);
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void applyLinkSpan(final Editable text) {
        final String editableString = text.toString();
        // The span covers the whole tag. In "News#u[电台]#" the tag "#u[电台]#" has 7 characters, so
        // startIndex is 4 and endIndex is 11.
        final int startIndex = editableString.indexOf(linkTag);
        final int endIndex = startIndex + linkTag.length();
        final Drawable listenDrawable = getResources().getDrawable(R.drawable.img_click_to_listen);
        final float spSize = tv_words.getTextSize();
        if (listenDrawable != null) {
            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(editableString);
            // The image is five text heights wide and one high. A 40px text size gives 200×40, and
            // the image is drawn in place of the tag's characters.
            listenDrawable.setBounds(0, 0, (int) (5 * spSize), (int) spSize);
            final VerticalImageSpan verticalImageSpan = new VerticalImageSpan(listenDrawable);
            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(final View widget) {
                    final Intent intent = new Intent(InformationPubActivity.this, GlobalWebViewActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            };
            // Both spans share the same range, so tapping the image opens GlobalWebViewActivity
            // with the shared title and url.
            spannableStringBuilder.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(verticalImageSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_words.setText(spannableStringBuilder);
            // After the trailing space is appended, the cursor is placed at the end of the spanned
            // text, just before that space.
            tv_words.append(" ");
            tv_words.setSelection(editableString.length());
            // Without LinkMovementMethod the ClickableSpan would receive no taps.
            tv_words.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * An empty topic shows a toast. No text and no images returns with no message. replaceFirst
     * removes only the first "#", so "#Music" becomes "Music". An edited topic is sent with id -1.
     */
    private void submitTopic() {
        final String topicString = et_topic.getText().toString();
        if (TextUtils.isEmpty(topicString)) {
            showToast("话题不能为空");
            return;
        }
        final String trimmedTopic = topicString.replaceFirst("#", "");
        final int imgCount = selectedImagePaths.size();
        final String wordsString = tv_words.getText().toString();
        if (TextUtils.isEmpty(wordsString) && imgCount == 0) {
            return;
        }
        final boolean showSiteInfo = v_show_lociation.isSelected();
        if (!trimmedTopic.equals(originalTopicContent)) {
            topicId = -1;
        }
        presenter.publish(selectedImagePaths, trimmedTopic, topicId, wordsString, showSiteInfo);
    }

    /**
     * Opens the preview with the current list under request code 3. The list it returns is handled
     * in onActivityResult.
     */
    public void openPreview(final int currentImageIndex) {
        final Intent intent = new Intent(this, InformationPreviewActivity.class);
        intent.putExtra(InformationPreviewActivity.EXTRA_IMG_URL_LIST, selectedImagePaths);
        intent.putExtra(InformationPreviewActivity.EXTRA_INIT_POSITION, currentImageIndex);
        startActivityForResult(intent, 3);
    }

    public void setLocationSelected(final boolean selected) {
        v_show_lociation.setSelected(selected);
    }

    private void showTextInputTab() {
        v_input_txt_start.setSelected(true);
        v_image_quick_switch_start.setSelected(false);
    }

    /**
     * Showing selects the expression tab and opens its panel. Hiding falls back to the text tab.
     */
    private void toggleExpressionTab(final boolean show) {
        if (show) {
            v_expression_start.setSelected(true);
            v_input_txt_start.setSelected(false);
            v_image_quick_switch_start.setSelected(false);
            v_bottom_panel.showExpressionPanel();
        } else {
            v_input_txt_start.setSelected(true);
            v_expression_start.setSelected(false);
            v_image_quick_switch_start.setSelected(false);
        }
    }

    /**
     * Works like toggleExpressionTab for the image panel, and returns true in both branches.
     */
    private boolean toggleImageTab(final boolean show) {
        if (show) {
            v_image_quick_switch_start.setSelected(true);
            v_input_txt_start.setSelected(false);
            v_expression_start.setSelected(false);
            v_bottom_panel.showImagePanel();
            return true;
        } else {
            v_input_txt_start.setSelected(true);
            v_expression_start.setSelected(false);
            v_image_quick_switch_start.setSelected(false);
            return true;
        }
    }

    private void onExpressionSelected(final ExpressionBaseModel expressionModel) {
    }

    /**
     * Sends a DEL key-down to the text field, so the expression panel's delete button removes text
     * as the hardware delete key would.
     */
    final void sendBackspace() {
        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        tv_words.onKeyDown(KeyEvent.KEYCODE_DEL, event);
    }

    private void openSelectTopic() {
        final Intent intent = new Intent(this, SelectTopicActivity.class);
        intent.putExtra("topic_id", topicId);
        startActivityForResult(intent, 1);
    }

    /**
     * Seeds the shared ImageCacheManager with the quick-switch panel's current selection before
     * opening the album. The limit of 9 matches limitImageSelection.
     */
    public void openAlbum() {
        final Intent intent = new Intent(this, MsgShowAlbumActvity.class);
        ImageCacheManager.getInstance().clear();
        ImageCacheManager.getInstance().addAll(v_image_quick_switch_panel.getSelectedImages());
        intent.putExtra(MsgShowAlbumActvity.EXTRA_SHOW_MODE, MsgShowAlbumActvity.SHOW_MODE_SELECT);
        intent.putExtra("max_select_num", 9);
        intent.putExtra("select_mode", true);
        startActivityForResult(intent, 2);
    }

    /**
     * Rebuilds the list with the seeded image first, unless a preview has returned, followed by
     * the panel's selection. For example, type 1 with a and b picked gives [imagePath, a, b].
     */
    public void refreshSelectedImages() {
        selectedImagePaths.clear();
        final List<String> selectedImagePathsList = v_image_quick_switch_panel.getSelectedImages();
        if (formType == 1 && !TextUtils.isEmpty(imagePath) && !previewed) {
            selectedImagePaths.add(imagePath);
        } else if (formType == 2 && !TextUtils.isEmpty(iconUrl) && !previewed) {
            selectedImagePaths.add(iconFilePath);
        }
        selectedImagePaths.addAll(selectedImagePathsList);
        updateSubmitButton();
        scrollToLastImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSubmitButton();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK is handled. The request codes are 1 for topic, 2 for album and 3 for
        // preview.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The chosen topic also becomes originalTopicContent, so submitTopic keeps its
                    // id unless the user edits it.
                    topicId = data.getIntExtra("topic_id", -1);
                    topicContent = data.getStringExtra("topic_content");
                    originalTopicContent = topicContent;
                    et_topic.setText("#" + topicContent);
                    break;
                case 2:
                    // The list is rebuilt the same way as in refreshSelectedImages. The album's
                    // result is then also pushed back to the quick-switch panel so both stay in
                    // step.
                    final ArrayList<String> msgImgUrls = data.getStringArrayListExtra("msg_img_urls");
                    selectedImagePaths.clear();
                    if (formType == 1 && !TextUtils.isEmpty(imagePath) && !previewed) {
                        selectedImagePaths.add(imagePath);
                    } else if (formType == 2 && !TextUtils.isEmpty(iconFilePath) && !previewed) {
                        selectedImagePaths.add(iconFilePath);
                    }
                    selectedImagePaths.addAll(msgImgUrls);
                    updateSubmitButton();
                    selectedImageAdapter.notifyDataSetChanged();
                    v_image_quick_switch_panel.setSelectedImages(msgImgUrls);
                    break;
                case 3:
                    // The preview's list replaces everything, including a seeded image the user
                    // removed there.
                    final ArrayList<String> urls = data.getStringArrayListExtra(InformationPreviewActivity.EXTRA_IMG_URL_LIST);
                    if (formType == 1 || formType == 2) {
                        previewed = true;
                    }
                    selectedImagePaths.clear();
                    selectedImagePaths.addAll(urls);
                    updateSubmitButton();
                    scrollToLastImage();
                    v_image_quick_switch_panel.setSelectedImages(urls);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter, which holds the Rx subscriptions. It then clears the shared
        // image cache and deletes the seeded temporary file.
        presenter.release();
        ImageCacheManager.getInstance().clear();
        discardTempImage();
        super.onDestroy();
    }

    private void scrollToLastImage() {
        selectedImageAdapter.notifyDataSetChanged();
        // This is the last index. Scrolling happens only with two or more images; with one image
        // the index is 0 and no scroll occurs.
        final int itemCount = selectedImagePaths.size() - 1;
        if (itemCount > 0) {
            recycler_selected_list.smoothScrollToPosition(itemCount);
        }
    }

    @Override
    public void onBackPressed() {
        // Any text or image brings up a confirm dialog. "放弃" deletes the seeded file and finishes,
        // while "继续编辑" only closes the dialog. A seeded image alone is enough to trigger the
        // dialog.
        if (tv_words.getText().length() > 0 || selectedImagePaths.size() > 0) {
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("放弃此次编辑？").setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    discardTempImage();
                    InformationPubActivity.super.finish();
                }
            }).setPositiveButton("继续编辑", null).create();
            dialog.show();
        } else {
            super.finish();
        }
    }

    /**
     * Deletes only the seeded file for the current formType. It can run both from the back dialog
     * and from onDestroy, and the exists check makes the second call do nothing.
     */
    public void discardTempImage() {
        if (formType == 1 && !TextUtils.isEmpty(imagePath)) {
            final File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }
        } else if (formType == 2 && !TextUtils.isEmpty(iconFilePath)) {
            final File file = new File(iconFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The colour depends only on the image count: one or more gives #00b8d0, zero gives #8e8e8e.
     * It changes the look only and does not block clicks.
     */
    private void updateSubmitButton() {
        if (selectedImagePaths.size() >= 1) {
            btn_submit.setTextColor(Color.parseColor("#00b8d0"));
        } else {
            btn_submit.setTextColor(Color.parseColor("#8e8e8e"));
        }
    }

    /**
     * Changes only the shown topic. originalTopicContent and topicId stay as they are.
     */
    public void setTopicContent(String topicContent) {
        this.topicContent = topicContent;
        et_topic.setText("#" + this.topicContent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
