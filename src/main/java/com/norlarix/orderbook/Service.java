package com.norlarix.orderbook;

import androidx.appcompat.app.AppCompatActivity;

public class Service extends AppCompatActivity {
}
