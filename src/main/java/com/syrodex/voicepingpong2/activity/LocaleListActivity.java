package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiCallback;
import api.ServerApi;

import app.follow.CountryAdapter;
import app.model.CountryItem;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import config.ApiConfig;

import org.apache.http.NameValuePair;

import org.apache.http.message.BasicNameValuePair;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 국가 목록 액티비티 클래스
 */
public class LocaleListActivity extends AppCompatActivity {

    // 국가 목록 데이터
    private ArrayList<CountryItem> locales;    // 국가 아이템 리스트

    // UI 컴포넌트
    private RecyclerView recyclerView;         // 국가 목록을 표시하는 RecyclerView
    private TextView titleView;                // 액티비티 제목 텍스트 뷰
    private LinearLayout progressLayout;       // 로딩 인디케이터 레이아웃

    // 기타 컴포넌트
    private LocalizedStrings translator;       // 다국어 지원 클래스

    // 액티비티 제목 텍스트 업데이트
    // 다국어 지원을 위해 현재 언어에 맞게 제목을 업데이트함
    private void updateTitleText() {
        titleView.setText(translator.localize("Select Country"));  // "국가 선택"을 현재 언어로 표시
    }

    // 액션바 설정
    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 액티비티 생성 시 호출
     * @param savedInstanceState 액티비티 재생성 시 이전 상태 데이터
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locale_list);

        // 다국어 지원 클래스 초기화
        translator = new LocalizedStrings(this);
        // The caller must pass a Serializable list of CountryItem as "locale_data". Without
        // extras, getExtras() is null and onCreate throws.
        PrefsHelper.getInstance(this);

        // 국가 목록 데이터 초기화
        locales = (ArrayList<CountryItem>) getIntent().getExtras().getSerializable("locale_data");

        // RecyclerView 설정
        recyclerView = findViewById(R.id.locale_rv);
        recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);

        // UI 컴포넌트 초기화
        progressLayout = findViewById(R.id.progress_ll);
        titleView = findViewById(R.id.locale_title_tv);

        // 어댑터 생성 및 설정
        CountryAdapter adapter = new CountryAdapter(this, locales);
        recyclerView.setAdapter(adapter);

        // 국가 선택 리스너 설정
        adapter.setListener(new CountryAdapter.OnFlagClickListener() {
            /**
             * 국가 아이템 클릭 시 호출됨
             * @param locale 클릭한 국가 코드
             * @param position 클릭한 아이템의 위치
             */
            @Override
            public void onFlagClick(String locale, int position) {
                // 로딩 화면 표시
                progressLayout.setVisibility(View.VISIBLE);

                // 서버 API 인스턴스 생성
                ServerApi api = new ServerApi(LocaleListActivity.this);

                // 업데이트 데이터 준비
                ArrayList<NameValuePair> updateData = new ArrayList<>();
                updateData.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
                updateData.add(new BasicNameValuePair("device", "android"));
                updateData.add(new BasicNameValuePair("os_version",
                        PrefsHelper.getString("os_version", android.os.Build.VERSION.RELEASE)));
                updateData.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id",
                        Settings.Secure.getString(LocaleListActivity.this.getApplicationContext()
                                .getContentResolver(), Settings.Secure.ANDROID_ID))));
                updateData.add(new BasicNameValuePair("device_model",
                        PrefsHelper.getString("device_model", android.os.Build.MODEL)));
                // The clicked locale is sent unchanged.
                updateData.add(new BasicNameValuePair("locale", locale));

                // 서버에 국가 설정 업데이트 요청
                api.updateInfo(updateData, new ApiCallback() {
                    /**
                     * API 응답 처리
                     * @param response 서버 응답 데이터
                     */
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int result = json.getInt("proc");
                            // Any other proc keeps the screen open with the progress view showing.
                            if (result == 0) {
                                // 로딩 화면 숨김
                                progressLayout.setVisibility(View.GONE);

                                // 국가 설정 업데이트
                                ApiConfig.locale = json.getString("locale").toLowerCase();
                                // ApiConfig.locale and the stored "locale" both hold the server's
                                // value lowercased, so "KR" becomes "kr" and the two agree.
                                PrefsHelper.putString("locale", json.getString("locale").toLowerCase());

                                // 결과 설정
                                Intent intent = new Intent();
                                // The clicked row's position goes back to the caller with
                                // RESULT_OK.
                                intent.putExtra("position", position);
                                setResult(RESULT_OK, intent);

                                // 액티비티 종료
                                finish();
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        });

        // 액션바 설정
        setupToolbar();

        // 다국어 처리를 위한 제목 업데이트
        updateTitleText();
    }

    /**
     * 액션바 아이템 선택 이벤트 처리
     * - 뒤로가기 버튼 클릭 시 액티비티 종료
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
