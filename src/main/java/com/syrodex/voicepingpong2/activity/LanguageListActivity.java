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

import app.follow.LanguageListAdapter;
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
 * 언어 목록 액티비티 클래스
 */
public class LanguageListActivity extends AppCompatActivity {

    // 언어 코드 리스트
    private ArrayList<String> languageKeys;         // 언어 키 리스트
    /**
     * Parallel to languageKeys: the key at index i labels the value at index i.
     */
    private ArrayList<String> languageValues;       // 언어 값 리스트
    /**
     * Holds at most two entries, the device language first and then English.
     */
    private ArrayList<String> availableKeys;        // 사용 가능한 언어 키 리스트
    private ArrayList<String> availableValues;      // 사용 가능한 언어 값 리스트

    // UI 컴포넌트
    private RecyclerView recyclerView;              // 언어 목록을 표시하는 RecyclerView
    private TextView titleView;                     // 액티비티 제목 텍스트 뷰
    private LinearLayout progressLayout;            // 로딩 진행 표시 레이아웃

    // 기타 컴포넌트
    private LocalizedStrings translator;            // 다국어 지원 클래스

    // 액티비티 제목 텍스트 업데이트
    // 다국어 지원을 위해 현재 언어에 맞게 제목을 업데이트함
    private void updateTitleText() {
        titleView.setText(translator.localize("Select Language"));  // "언어 선택"을 현재 언어로 표시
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
        setContentView(R.layout.activity_language_list);

        // 다국어 지원 클래스 초기화
        translator = new LocalizedStrings(this);
        PrefsHelper.getInstance(getApplicationContext());

        // UI 컴포넌트 초기화
        titleView = findViewById(R.id.language_title_tv);
        progressLayout = findViewById(R.id.progress_ll);

        // 인텐트에서 언어 데이터 추출
        Intent intent = getIntent();
        languageKeys = intent.getStringArrayListExtra("key");
        languageValues = intent.getStringArrayListExtra("value");

        // 사용 가능한 언어 리스트 초기화
        availableKeys = new ArrayList<>();
        availableValues = new ArrayList<>();

        // 현재 디바이스 언어 확인
        String currentLanguage = this.getResources().getConfiguration().locale.getLanguage();

        // 1. 현재 디바이스 언어 추가 (지원하는 경우)
        try {
            // A missing extra or a failed lookup is swallowed, and the device language is then
            // left out.
            if (languageValues.indexOf(currentLanguage.toLowerCase()) >= 0) {
                availableValues.add(currentLanguage.toLowerCase());
                availableKeys.add(languageKeys.get(languageValues.indexOf(currentLanguage.toLowerCase())));
            }
        } catch (Exception ignored) {}

        // 2. 기본 언어(영어) 추가 (디바이스 언어가 영어가 아닌 경우)
        if (!currentLanguage.toLowerCase().equals("en")) {
            // For a device set to "ko" the list becomes ko then en. On an English device only the
            // first step can add an entry.
            availableValues.add("en");
            availableKeys.add(languageKeys.get(languageValues.indexOf("en")));
        }

        // RecyclerView 설정
        recyclerView = findViewById(R.id.language_rv);
        recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL));
        // The list size doesn't change after the adapter is set.
        recyclerView.setHasFixedSize(true);

        // 어댑터 생성 및 설정
        LanguageListAdapter adapter = new LanguageListAdapter(
                this, languageKeys, languageValues, availableKeys, availableValues);
        recyclerView.setAdapter(adapter);

        // 아이템 클릭 리스너 설정
        adapter.setListener(new LanguageListAdapter.OnItemClickListener() {
            /**
             * 언어 아이템 클릭 시 호출됨
             * @param language 선택된 언어
             * @param position 클릭한 아이템의 위치
             */
            @Override
            public void onItemClick(String language, int position) {
                // 로딩 화면 표시
                progressLayout.setVisibility(View.VISIBLE);

                // 서버 API 인스턴스 생성
                ServerApi serverApi = new ServerApi(LanguageListActivity.this);

                // 업데이트 데이터 준비
                ArrayList<NameValuePair> updateData = new ArrayList<>();
                // Same device fields as sign-up. device_id prefers the stored value over
                // ANDROID_ID.
                updateData.add(new BasicNameValuePair("app_version",
                        PrefsHelper.getString("app_version", "")));
                updateData.add(new BasicNameValuePair("device", "android"));
                updateData.add(new BasicNameValuePair("os_version",
                        PrefsHelper.getString("os_version", android.os.Build.VERSION.RELEASE)));
                updateData.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id",
                        Settings.Secure.getString(
                        LanguageListActivity.this.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID))));
                updateData.add(new BasicNameValuePair("device_model",
                        PrefsHelper.getString("device_model", android.os.Build.MODEL)));
                // Only the part before the first '-' goes to the server, so "zh-TW" sends "zh".
                // The full value is what gets stored in app_language.
                updateData.add(new BasicNameValuePair("language", language.split("-")[0]));

                // 서버에 언어 설정 업데이트 요청
                serverApi.updateInfo(updateData, new ApiCallback() {
                    /**
                     * API 응답 처리
                     * @param response 서버 응답 데이터
                     */
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int procCode = json.getInt("proc");
                            // Any other proc keeps the screen open with the progress view showing.
                            // ApiConfig.language takes the server's value, not the clicked one.
                            if (procCode == 0) {
                                // 앱 언어 설정 업데이트
                                ApiConfig.language = json.getString("language");
                                PrefsHelper.putString("app_language", language);

                                // 로딩 화면 숨김
                                progressLayout.setVisibility(View.GONE);

                                // 결과 설정 및 액티비티 종료
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        });

        // 액션바 설정
        setupToolbar();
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

    /**
     * 액티비티 시작 시 호출
     * - 화면 업데이트
     */
    @Override
    protected void onStart() {
        // The title is set on every start, so it follows the current translation.
        super.onStart();
        // 다국어 처리를 위한 제목 업데이트
        updateTitleText();
    }
}
