package com.alterio.sdk.util;

public interface PageFinshLisetner {
    void pageFinshListening();
}
