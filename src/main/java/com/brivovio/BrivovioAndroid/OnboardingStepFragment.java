package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OnboardingStepFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnboardingStepFragment extends Fragment {
    // The fragment initialization parameters.
    private static final String ARG_IMAGE_ID = "paramImageId";
    private static final String ARG_MSG = "paramMessage";
    private static final String ARG_ACTIONABLE = "paramActionable";

    private int idImage;
    private String message;
    private boolean isActionable;

    /**
     * The system recreates fragments through this public no-argument constructor, so newInstance
     * must be used to pass values.
     */
    public OnboardingStepFragment() {}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param idImage      Image resource shown on this step.
     * @param message      Message shown on this step.
     * @param isActionable Whether the step shows the button that finishes the tutorial.
     * @return A new instance of OnboardingStepFragment.
     */
    public static OnboardingStepFragment newInstance(int idImage, String message, boolean isActionable) {
        // Arguments go in a Bundle rather than fields so that they survive the system recreating
        // this fragment through the empty constructor.
        OnboardingStepFragment fragment = new OnboardingStepFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_ID, idImage);
        args.putString(ARG_MSG, message);
        args.putBoolean(ARG_ACTIONABLE, isActionable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: image id 0, a null message, and the
        // button hidden.
        if (getArguments() != null) {
            idImage = getArguments().getInt(ARG_IMAGE_ID);
            message = getArguments().getString(ARG_MSG);
            isActionable = getArguments().getBoolean(ARG_ACTIONABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_slide, container, false);
    }

    final View.OnClickListener doneTutorial = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        }
    };

    //---------------------------------------------------------
    // BIND EVENT HANDLERS TO VIEWS
    //---------------------------------------------------------

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three ids must exist in fragment_onboarding_slide, or findViewById returns null and
        // the calls below throw.
        final ImageView img = (ImageView) view.findViewById(R.id.onboarding_step_img);
        final TextView text = (TextView) view.findViewById(R.id.onboarding_step_msg);
        final Button btn = (Button) view.findViewById(R.id.onboarding_step_btn);

        img.setImageResource(idImage);
        text.setText(message);

        if (isActionable) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(doneTutorial);
        } else {
            // GONE, not INVISIBLE, so steps without the button take no space for it.
            btn.setVisibility(View.GONE);
        }
    }
}
