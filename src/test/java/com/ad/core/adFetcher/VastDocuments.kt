/*
 * Builds VAST text for the tests: a 4.1 inline ad, a 3.0 wrapper, a 2.0 video inline ad and an
 * error-only document. Tracking, impression, error and media URLs in the parameterized documents
 * sit under base, so a test can aim them at its LocalServer. The path and the ad or wrapper name
 * in the query then show which element fired. The [ERRORCODE] macro is left in place for the code
 * under test to fill.
 */
package com.ad.core.adFetcher

/** VAST documents of each version, as ad servers send them. */
object VastDocuments {

    /**
     * Every tracking and impression URL ends in ad=id, and media defaults to an MP3 under the same
     * base. The ad lasts 30 s with a 5 s skip offset. Its two progress trackings, at 15 s and at
     * 25%, are both reached halfway through.
     */
    fun inline4(id: String = "inline-1", base: String = "http://localhost", media: String = "$base/media/ad.mp3", duration: String = "00:00:30.000") = """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="4.1">
  <Ad id="$id">
    <InLine>
      <AdSystem>Test</AdSystem><AdTitle>Inline</AdTitle>
      <AdServingId>serving-1</AdServingId>
      <Impression><![CDATA[$base/track/impression?ad=$id]]></Impression>
      <Error><![CDATA[$base/track/error?code=[ERRORCODE]]]></Error>
      <AdVerifications>
        <Verification vendor="vendor.example-omid">
          <JavaScriptResource apiFramework="omid"><![CDATA[https://verification.example/omid.js]]></JavaScriptResource>
          <VerificationParameters><![CDATA[param=1]]></VerificationParameters>
        </Verification>
      </AdVerifications>
      <Creatives>
        <Creative>
          <Linear skipoffset="00:00:05">
            <Duration>$duration</Duration>
            <TrackingEvents>
              <Tracking event="start"><![CDATA[$base/track/start?ad=$id]]></Tracking>
              <Tracking event="firstQuartile"><![CDATA[$base/track/firstQuartile?ad=$id]]></Tracking>
              <Tracking event="midpoint"><![CDATA[$base/track/midpoint?ad=$id]]></Tracking>
              <Tracking event="thirdQuartile"><![CDATA[$base/track/thirdQuartile?ad=$id]]></Tracking>
              <Tracking event="complete"><![CDATA[$base/track/complete?ad=$id]]></Tracking>
              <Tracking event="progress" offset="00:00:15"><![CDATA[$base/track/progress-time?ad=$id]]></Tracking>
              <Tracking event="progress" offset="25%"><![CDATA[$base/track/progress-percent?ad=$id]]></Tracking>
            </TrackingEvents>
            <MediaFiles>
              <MediaFile delivery="progressive" type="audio/mpeg"><![CDATA[$media]]></MediaFile>
            </MediaFiles>
          </Linear>
        </Creative>
      </Creatives>
    </InLine>
  </Ad>
</VAST>"""

    /**
     * tagUri is the next document in the chain and may hold macros. follow sets
     * followAdditionalWrappers, and blocked is the raw BlockedAdCategories text. The name serves
     * as the ad id and tags the wrapper's impression, error and start URLs. Its verification sits
     * in an AdVerifications Extension, as VAST 3 documents carry it.
     */
    fun wrapper3(tagUri: String, follow: Boolean = true, blocked: String = "IAB25", base: String = "http://localhost", name: String = "w") = """<VAST version="3.0">
  <Ad id="$name">
    <Wrapper followAdditionalWrappers="$follow">
      <AdSystem>Test</AdSystem>
      <VASTAdTagURI><![CDATA[$tagUri]]></VASTAdTagURI>
      <BlockedAdCategories>$blocked</BlockedAdCategories>
      <Impression><![CDATA[$base/track/impression?ad=$name]]></Impression>
      <Error><![CDATA[$base/track/error?wrapper=$name&code=[ERRORCODE]]]></Error>
      <Creatives>
        <Creative>
          <Linear>
            <TrackingEvents>
              <Tracking event="start"><![CDATA[$base/track/start?ad=$name]]></Tracking>
            </TrackingEvents>
          </Linear>
        </Creative>
      </Creatives>
      <Extensions>
        <Extension type="AdVerifications">
          <AdVerifications>
            <Verification vendor="wrapper-vendor">
              <JavaScriptResource apiFramework="omid"><![CDATA[https://verification.example/wrapper.js]]></JavaScriptResource>
            </Verification>
          </AdVerifications>
        </Extension>
      </Extensions>
    </Wrapper>
  </Ad>
</VAST>"""

    /**
     * A fixed VAST 2.0 inline video ad with localhost URLs and no port. It has no Error and no
     * tracking events.
     */
    const val inline2 = """<VAST version="2.0"><Ad id="v2"><InLine><AdSystem>Old</AdSystem><AdTitle>Two</AdTitle>
  <Impression><![CDATA[http://localhost/track/impression?ad=v2]]></Impression>
  <Creatives><Creative><Linear><Duration>00:01:00</Duration>
  <MediaFiles><MediaFile type="video/mp4" width="640" height="360"><![CDATA[http://localhost/media/ad.mp4]]></MediaFile></MediaFiles>
  </Linear></Creative></Creatives></InLine></Ad></VAST>"""

    /**
     * A VAST that holds only a top-level Error URL and no ad.
     */
    const val errorOnly = """<VAST version="4.0"><Error><![CDATA[http://localhost/track/no-ad?code=[ERRORCODE]]]></Error></VAST>"""
}
