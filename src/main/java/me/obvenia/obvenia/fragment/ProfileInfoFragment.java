/*
 * Shows one user's profile through views bound from fragment_profile_info and lets a
 * ProfileInfoPresenter drive them. The presenter is built in onCreate from the uid argument. It
 * calls back into the public show, hide and set methods to fill the screen, and receives the
 * voice, avatar, hepai and level clicks. Views can only be touched between ButterKnife.bind in
 * onCreateView and unbind in onDestroy. Work that needs measured sizes is posted to run after
 * layout.
 */
package me.obvenia.obvenia.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.PWUserModel;
import me.obvenia.obvenia.presenter.ProfileInfoPresenter;
import me.obvenia.obvenia.service.CallService;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.widget.ExpandableTextView2;
import me.obvenia.obvenia.widget.FlowLayout;

import rx.android.schedulers.AndroidSchedulers;

//个人资料
public class ProfileInfoFragment extends BaseFragment implements View.OnClickListener {

    @Bind(R.id.iv_pw_uid)
    ImageView iv_pw_uid;
    @Bind(R.id.tv_location)
    TextView tv_location;
    @Bind(R.id.v_uid_container)
    View v_uid_container;
    @Bind(R.id.v_tags)
    View v_tags;
    @Bind(R.id.fl_tags)
    FlowLayout fl_tags;
    @Bind(R.id.v_line_tags)
    View v_line_tags;
    @Bind(R.id.tv_voice)
    TextView tv_voice;
    @Bind(R.id.v_expandable_textView2)
    ExpandableTextView2 v_expandable_textView2;
    @Bind(R.id.v_hepai_view_group)
    View v_hepai_view_group;
    @Bind(R.id.v_hepai_container)
    LinearLayout v_hepai_container;
    @Bind(R.id.tv_call_duration)
    TextView tv_call_duration;
    @Bind(R.id.tv_name)
    TextView tv_name;
    @Bind(R.id.v_note_name_container)
    View v_note_name_container;
    @Bind(R.id.tv_note_name)
    TextView tv_note_name;
    @Bind(R.id.tv_dog_food)
    TextView tv_dog_food;
    @Bind(R.id.v_touwei)
    LinearLayout v_touwei;
    @Bind(R.id.v_line_notename)
    View v_line_notename;
    @Bind(R.id.tv_pw_uid)
    TextView tv_pw_uid;
    @Bind(R.id.tv_info_gender)
    TextView tv_info_gender;
    @Bind(R.id.tv_money_paid)
    TextView tv_money_paid;
    @Bind(R.id.tv_level_score)
    TextView tv_level_score;
    @Bind(R.id.v_level_container)
    LinearLayout v_level_container;
    @Bind(R.id.v_level_bg)
    ImageView v_level_bg;
    @Bind(R.id.ll_level_action)
    LinearLayout ll_level_action;

    /**
     * Created once per fragment instance in onCreate; every click handler and lifecycle hook
     * forwards to it.
     */
    private ProfileInfoPresenter presenter;

    /**
     * Left empty and public so the framework can re-create the fragment, which then gets its uid
     * back from the saved arguments.
     */
    public ProfileInfoFragment() {
    }

    /**
     * Stores the uid under "self_uid", the same key onCreate reads, so a fragment created this way
     * always has a presenter uid.
     */
    public static ProfileInfoFragment newInstance(int uid) {
        ProfileInfoFragment fragment = new ProfileInfoFragment();
        Bundle args = new Bundle();
        args.putInt("self_uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment not built through newInstance, and this line would
        // then fail.
        int uid = getArguments().getInt("self_uid");
        presenter = new ProfileInfoPresenter(this, uid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates without attaching (false), because the fragment machinery adds the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.fragment_profile_info, container, false);
        // Must run before showPlayLabel and the listeners below, because they use the bound
        // fields.
        ButterKnife.bind(this, view);
        showPlayLabel();
        // throttleFirst lets the first tap in each one-second window through and drops the rest,
        // so rapid taps start playback once. The subscription goes to the presenter, which is then
        // responsible for it.
        presenter.addSubscription(
                RxView.clicks(tv_voice)
                        .throttleFirst(1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onVoiceClicked)
        );
        // Only these two views get the shared listener here; ll_level_action is wired later by
        // enableLevelAction.
        v_hepai_view_group.setOnClickListener(this);
        iv_pw_uid.setOnClickListener(this);
        return view;
    }

    void onVoiceClicked(Void aVoid) {
        presenter.onVoiceClicked();
    }

    @Override
    public void onDestroy() {
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    public void showUser(PWUserModel userInfo) {
        presenter.showUser(userInfo);
    }

    //个人介绍
    public void setIntroduction(String intro) {
        // A null or empty intro leaves whatever text the view already shows.
        if (!TextUtils.isEmpty(intro)) {
            v_expandable_textView2.setText(intro);
        }
    }

    public void setCallDuration(String durationStr) {
        tv_call_duration.setText(durationStr);
    }

    public void showZodiacIcons(int[] zodiacs) {
        // 星座
        if (zodiacs != null && zodiacs.length != 0) {
            // Clears old icons so that repeated calls replace the row instead of adding to it.
            v_hepai_container.removeAllViews();
            // Converts 16 dp to pixels for this activity's display density.
            int padding = DensityUtil.dp(getActivity(), 16.0F);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // One params object with a left margin is shared by every icon after the first. For
            // three values, the first icon sits flush and the next two are each 16 dp from the one
            // before.
            params.setMargins(padding, 0, 0, 0);
            for (int i = 0; i < zodiacs.length; i++) {
                ImageView iv = new ImageView(getActivity());
                iv.setImageResource(getZodiacIconRes(zodiacs[i]));
                if (i > 0) {
                    v_hepai_container.addView(iv, params);
                } else {
                    v_hepai_container.addView(iv);
                }
            }
        }
    }

    private int getZodiacIconRes(int zodiac) {
        // Values 2 to 12 each have their own drawable. Any other value, including 0 and 1, falls
        // through to ic_xz_shuiping.
        switch (zodiac) {
            case 2:
                return R.drawable.ic_xz_shuangyu;
            case 3:
                return R.drawable.ic_xz_baiyang;
            case 4:
                return R.drawable.ic_xz_jinniu;
            case 5:
                return R.drawable.ic_xz_shuangzi;
            case 6:
                return R.drawable.ic_xz_juxie;
            case 7:
                return R.drawable.ic_xz_shizi;
            case 8:
                return R.drawable.ic_xz_chunv;
            case 9:
                return R.drawable.ic_xz_tiancheng;
            case 10:
                return R.drawable.ic_xz_tianxie;
            case 11:
                return R.drawable.ic_xz_sheshou;
            case 12:
                return R.drawable.ic_xz_mojie;
            default:
                return R.drawable.ic_xz_shuiping;
        }
    }

    public void hideLocation() {
        tv_location.setVisibility(View.GONE);
    }

    public void showLocation(String location) {
        tv_location.setVisibility(View.VISIBLE);
        tv_location.setText(location);
        // Posted because widths are still zero until the new text has been laid out.
        tv_location.post(this::positionLocation);
    }

    // 将位置文字居中到 uid 区域下方
    void positionLocation() {
        int[] location = new int[2];
        v_uid_container.getLocationInWindow(location);
        int width = v_uid_container.getWidth();
        // Centres the text on the uid container's midpoint. For example, a container at x=100 with
        // width 200 and a text width of 80 gives 100 + 100 - 40 = 160.
        int translation = location[0] + width / 2 - tv_location.getWidth() / 2;
        tv_location.setTranslationX(translation);
    }

    public void hideTags() {
        v_tags.setVisibility(View.GONE);
        v_line_tags.setVisibility(View.GONE);
    }

    public void showTags(String[] tags) {
        v_tags.setVisibility(View.VISIBLE);
        v_line_tags.setVisibility(View.VISIBLE);
        // Removes earlier tags so the layout holds only the array passed in.
        fl_tags.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int textColor = Color.parseColor("#4d4d4d");
        int tagColor = Color.parseColor("#ffffff");
        for (String label : tags) {
            // Inflated with no parent, so the item's own layout params are not applied; addView
            // then gives it FlowLayout's defaults.
            TextView tag = (TextView) inflater.inflate(R.layout.tag_gray_item, null);
            tag.setBackgroundColor(tagColor);
            tag.setTextColor(textColor);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Each label is shown with a "# " prefix, so "music" becomes "# music".
            tag.setText("# " + label);
            fl_tags.addView(tag);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pw_uid:
                presenter.onAvatarClick();
                break;
            case R.id.v_hepai_view_group://合拍
                presenter.onHepaiClick();
                break;
            // Reached only after enableLevelAction has set this fragment as the listener.
            case R.id.ll_level_action:
                presenter.onLevelActionClick();
                break;
            default:
                break;
        }

    }

    public void showVoiceButton() {
        // Sets visibility only when it would change it.
        if (tv_voice.getVisibility() != View.VISIBLE)
            tv_voice.setVisibility(View.VISIBLE);
    }

    public void hideVoiceButton() {
        if (tv_voice.getVisibility() != View.GONE)
            tv_voice.setVisibility(View.GONE);
    }

    public void showPauseLabel() {
        tv_voice.setText(R.string.pause);
    }

    public void showPlayLabel() {
        tv_voice.setText(R.string.play);
    }

    public void hideNoteName() {
        v_note_name_container.setVisibility(View.GONE);
        v_line_notename.setVisibility(View.GONE);
    }

    public void showNoteName() {
        v_note_name_container.setVisibility(View.VISIBLE);
        v_line_notename.setVisibility(View.VISIBLE);
    }

    public void setNoteName(String remark) {
        tv_note_name.setText(remark);
    }

    public void showDogFood(String word) {
        tv_dog_food.setText(word);
        // Same post-after-layout reason as showLocation, here measured against v_touwei.
        tv_dog_food.post(this::positionDogFood);
    }

    // 将文字居中到 v_touwei 下方
    void positionDogFood() {
        int[] location = new int[2];
        v_touwei.getLocationInWindow(location);
        int width = v_touwei.getWidth();
        // Same centring sum as positionLocation. For example, v_touwei at x=40 and 120 wide, with
        // a text 60 wide, gives 40 + 60 - 30 = 70.
        int translation = location[0] + width / 2 - tv_dog_food.getWidth() / 2;
        tv_dog_food.setTranslationX(translation);
    }

    public void showRank(int rankScore) {
        // The fragment does not turn the score into text itself; the presenter does, presumably
        // answering through setLevel and showLevelBar.
        presenter.loadRank(rankScore);
    }

    public void setPwUid(String stringFormat) {
        tv_pw_uid.setText(stringFormat);
    }

    public void showAuthedIcon() {
        iv_pw_uid.setImageResource(R.drawable.ic_info_authed);
    }

    public void setMoneyPaid(String fmt) {
        tv_money_paid.setText(fmt);
    }

    public void setLevel(String rank) {
        // Reads the font file from assets on every call, so each call builds a new Typeface.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/harlowsi_o.ttf");
        tv_level_score.setTypeface(typeface);
        tv_level_score.setText(rank);
    }

    public void showLevelBar(final int totalLine) {
        // Removes old bars at once, while the new ones are only drawn after v_level_bg has a
        // measured width.
        v_level_container.removeAllViews();
        int unit = DensityUtil.dp(getActivity(), 6.0F);
        int color = Color.parseColor("#FFE70512");
        if (v_level_bg != null)
            v_level_bg.post(() -> drawLevelBars(totalLine, unit, color));
    }

    void drawLevelBars(int totalLine, int unit, int color) {
        for (int i = 0; i < totalLine; i++) {
            // Each bar is the background width minus five units wide and two thirds of a unit
            // tall, using integer division. With unit = 12 px, a bar is bgWidth - 60 wide and 8 px
            // tall.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(v_level_bg.getWidth() - unit * 5, unit * 2 / 3);
            // Every bar after the first gets a top gap of half a unit, 6 px for a 12 px unit. A
            // totalLine of zero or less draws nothing.
            if (i != 0) {
                layoutParams.setMargins(0, unit / 2, 0, 0);
            }
            View view = new View(getActivity());
            view.setBackgroundColor(color);
            v_level_container.addView(view, layoutParams);
        }
    }

    @Override
    public void onPause() {
        // Tells the presenter first, then releases the CallService instance, so playback stops
        // whenever the fragment leaves the foreground.
        presenter.onPause();
        CallService.getInstance().release();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Called after super.onDetach, when the fragment no longer has an activity.
        presenter.onDetach();
    }

    public void setXingZuo(String constellation) {
        // The constellation string goes into tv_info_gender, despite that field's name.
        tv_info_gender.setText(constellation);
    }
    public void hideDogFood() {
        tv_dog_food.setVisibility(View.GONE);
    }

    public void enableLevelAction() {
        // Until this is called, taps on ll_level_action do nothing.
        ll_level_action.setOnClickListener(this);
    }
}
