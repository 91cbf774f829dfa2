package com.beltanex.sdk;

import java.util.ArrayList;

interface FYSipServerProberListener {
    void proberSuccessful(SipServer best, ArrayList<SipServer> all);

    void proberFailed(int errorCode);
}
