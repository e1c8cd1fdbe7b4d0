package com.obnomex.p4p;

import java.io.IOException;

import stubserver.ContentServer;
import stubserver.StubServers;

/** The library's App as an application of its own, configured for the content server on this machine. */
public class TestP4PApp extends App {

    static StubServers servers;

    @Override
    protected C setupConfig() {
        try {
            servers = StubServers.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new C("com.obnomex.p4p.test", "1.0", "Dailynews", "p4pSettings", ContentServer.HTTP_USER, ContentServer.HTTP_PASSWORD,
                "https://staging." + ContentServer.HOST, "https://" + ContentServer.HOST, 3600, "", "",
                "abo", "archive", "yyyy-MM-dd HH:mm:ss", "coupon.", "printabo.", "restored.", "/p4p/main.json");
    }
}
