package com.telvono;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import subscription.SubscriptionManager;

/**
 * The subscribe screen: what a subscription gives and a Subscribe button that starts the Play
 * purchase of the subscription. Started with startActivityForResult(intent, 6007) by the sale
 * details and the photo viewer, which reload on return whatever the result; once access is granted
 * it closes with RESULT_OK.
 */
public class SubscriptionActivity extends AppCompatActivity {
    private SubscriptionManager subscriptionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription);

        Toolbar toolbar = findViewById(R.id.subscription_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.subscription_title);

        // Connected now, so that a tap on Subscribe goes straight to the purchase flow.
        subscriptionManager = new SubscriptionManager(this);
        subscriptionManager.addStateListener(this::onSubscriptionStateChanged);
        subscriptionManager.startConnection(this);

        findViewById(R.id.subscribe_btn).setOnClickListener(v -> subscriptionManager.purchaseSubscription(this));
    }

    private void onSubscriptionStateChanged(boolean hasAccess) {
        if (hasAccess && !isFinishing()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
