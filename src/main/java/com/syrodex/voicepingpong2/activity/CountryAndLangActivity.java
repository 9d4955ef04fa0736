/*
 * Shows a country list and a language list passed in by the caller, and returns the user's pick as
 * an activity result. onCreate reads both lists and their preselected positions from the intent
 * extras and gives them to CountryAdapter and LocaleAdapter. Their click listeners put kind,
 * position, value and value2 into a result intent and finish. The two header buttons scroll the
 * page to the matching list's title, and onStart sets the localized labels each time the screen
 * becomes visible.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.follow.CountryAdapter;
import app.follow.LocaleAdapter;

import app.model.CountryItem;
import app.model.LocaleItem;

import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;

import java.util.ArrayList;

public class CountryAndLangActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView countryRv, languageRv;
    private TextView countryTitleTv, langTitleTv, countryBtnTitleTv, languageBtnTitleTv;
    private TextView selectTitleTv;
    private LinearLayout countryBtnLayout, languageBtnLayout;
    private LocalizedStrings localizer;
    private NestedScrollView mainScrollView;
    private ArrayList<LocaleItem> languages;
    private ArrayList<CountryItem> countries;
    /**
     * Preselected rows handed to the adapters. onCreate overwrites the -1 with the extras, and
     * Bundle.getInt yields 0 for a missing key.
     */
    private int countryPosition = -1;
    private int languagePosition = -1;

    /**
     * Runs from onStart, so the labels are set again whenever the activity comes back to the
     * foreground.
     */
    private void localizeTexts() {
        selectTitleTv.setText(localizer.localize("Select"));
        langTitleTv.setText(localizer.localize("Language"));
        countryTitleTv.setText(localizer.localize("Country"));
        languageBtnTitleTv.setText(localizer.localize("Language"));
        countryBtnTitleTv.setText(localizer.localize("Countries"));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if(v == countryBtnLayout) {
            // smoothScrollTo moves the scroll position to the title's left and top. Those values
            // are relative to the title's parent, so they equal the title's place in the scrolled
            // content only when it sits directly in that content.
            mainScrollView.smoothScrollTo(countryTitleTv.getLeft(), countryTitleTv.getTop());
        } else if(v == languageBtnLayout) {
            mainScrollView.smoothScrollTo(langTitleTv.getLeft(), langTitleTv.getTop());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_lang);

        localizer = new LocalizedStrings( this );
        PrefsHelper.getInstance(getApplicationContext());

        // selectTitleTv is bound to the view with id language_title_tv and receives the Select
        // label in localizeTexts.
        selectTitleTv = findViewById(R.id.language_title_tv);
        mainScrollView = findViewById(R.id.main_sv);

        countryRv = findViewById(R.id.country_rv);
        // Both lists get the same setup: a LinearLayoutManagerWrapper, vertical dividers, and a
        // fixed size so adapter changes don't re-measure the RecyclerView.
        countryRv.setLayoutManager(new LinearLayoutManagerWrapper(CountryAndLangActivity.this));
        countryRv.addItemDecoration(new DividerItemDecoration(CountryAndLangActivity.this, LinearLayoutManager.VERTICAL));
        countryRv.setHasFixedSize(true);

        languageRv = findViewById(R.id.language_rv);
        languageRv.setLayoutManager(new LinearLayoutManagerWrapper(CountryAndLangActivity.this));
        languageRv.addItemDecoration(new DividerItemDecoration(CountryAndLangActivity.this, LinearLayoutManager.VERTICAL));
        languageRv.setHasFixedSize(true);

        countryTitleTv = findViewById(R.id.country_title_tv);
        langTitleTv = findViewById(R.id.lang_title_tv);
        countryBtnTitleTv = findViewById(R.id.country_btn_title_tv);
        languageBtnTitleTv = findViewById(R.id.language_btn_title_tv);
        countryBtnLayout = findViewById(R.id.country_btn_title_ll);
        languageBtnLayout = findViewById(R.id.language_btn_title_ll);

        countryBtnLayout.setOnClickListener(this);
        languageBtnLayout.setOnClickListener(this);

        // The caller must send all four extras. getExtras returns null when none were set, and the
        // lists are cast unchecked, so they must be ArrayLists of CountryItem and LocaleItem.
        Bundle extras = getIntent().getExtras();
        countries = (ArrayList<CountryItem>)extras.getSerializable("country_data");
        languages = (ArrayList<LocaleItem>)extras.getSerializable("language_data");
        countryPosition = extras.getInt("country_position");
        languagePosition = extras.getInt("language_position");

        // Each adapter receives the list together with its preselected position.
        CountryAdapter countryAdapter = new CountryAdapter(CountryAndLangActivity.this, countries, countryPosition);
        countryRv.setAdapter(countryAdapter);
        countryAdapter.setListener(new CountryAdapter.OnFlagClickListener() {
            @Override
            public void onFlagClick(String code, int position) {
                Intent intent = new Intent();
                // kind 0 marks a country result. value carries the string the adapter passes, and
                // value2 the name of the entry at the same position in countries.
                intent.putExtra("kind", 0);
                intent.putExtra("position", position);
                intent.putExtra("value", code);
                intent.putExtra("value2", countries.get(position).getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        LocaleAdapter languageAdapter = new LocaleAdapter(CountryAndLangActivity.this, languages, languagePosition);
        languageRv.setAdapter(languageAdapter);
        languageAdapter.setListener(new LocaleAdapter.OnLocaleClickListener() {
            @Override
            public void onLocaleClick(String name, String keyname, int position) {
                Intent intent = new Intent();
                // kind 1 marks a language result. value and value2 carry name and keyname exactly
                // as the adapter passes them.
                intent.putExtra("kind", 1);
                intent.putExtra("position", position);
                intent.putExtra("value", name);
                intent.putExtra("value2", keyname);
                // Finishing right away delivers this result to the activity that started this one
                // for a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Leaving by the up arrow sets no result, so the caller receives RESULT_CANCELED.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        localizeTexts();
    }
}
