package com.renbevo.videodownloader.extras;

/**
 * The script injected after a page loads: it reports every video and audio source of the page,
 * also of media that starts playing later, to MainActivity's VDAJSInterface.
 */
public class jstool {

    public static String js() {
        return "javascript:(function(){"
                + "var b=window.VDAJSInterface;if(!b){return;}"
                + "function report(m){"
                + "var video=m.tagName=='VIDEO';"
                + "if(m.src){video?b.onVideoSrcItercept(m.src,document.title):b.onAudioSrcItercept(m.src,document.title);}"
                + "var s=m.getElementsByTagName('source');"
                + "for(var i=0;i<s.length;i++){if(s[i].src){"
                + "video?b.onVideoSourcesItercept(s[i].src,document.title):b.onAudioSourcesItercept(s[i].src,document.title);}}}"
                + "var m=document.querySelectorAll('video,audio');"
                + "for(var i=0;i<m.length;i++){report(m[i]);}"
                + "if(!window.vdaListening){window.vdaListening=true;"
                + "document.addEventListener('play',function(e){report(e.target);},true);}"
                + "})()";
    }
}
