package com.calvezo.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.util.AndroidUtils;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

    private View.OnClickListener mHomePageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The link opens the home URL from the current API session, while the label text below
            // comes from the api_url resource instead.
            String homePageUrl = API.getInstance().getSession().getHomeUrl();
            AndroidUtils.openLink(getContext(), homePageUrl);
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_about);

        setupBackActionBar(R.string.activity_about);
	}

	@Override
	public void onSupportContentChanged() {
		String title = getString(R.string.app_name);

		TextView version = (TextView) findViewById(R.id.about_version_text);
		if (version != null) {
			version.setText(
				getString(
						R.string.app_title_about,
                        title,
						CalveZoTV.getVersion()
				)
			);
		}
		
		TextView home = (TextView) findViewById(R.id.about_homepage_link);
		if (home != null) {
			String url = getString(R.string.api_url);
			if (url != null) {
				home.setText(url.replace("http://", ""));
			}
			home.setOnClickListener(mHomePageClickListener);
		}
		
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);

        TextView aboutLabel = (TextView) findViewById(R.id.copyright_text);
        if (null != aboutLabel) {
            aboutLabel.setText(getString(R.string.main_loading_copyright1, year, title));
        }
	}

}
