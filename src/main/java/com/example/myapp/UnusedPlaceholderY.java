package com.example.myapp;

// Empty placeholder class.
public final class UnusedPlaceholderY {}
