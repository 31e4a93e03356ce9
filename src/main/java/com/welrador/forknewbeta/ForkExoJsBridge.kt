/*
 * Drives a web-based player page from native code by building small JavaScript snippets and
 * handing them to two pluggable evaluators, one fire-and-forget and one that returns a result
 * string. Commands such as openPlayer, closePlayer, saveTime and playNext only emit scripts. Each
 * fetch method wraps a script in an immediately invoked function; the returned text comes back
 * through evalResult and is parsed by parseEvalJsonObject or by plain number parsing. Both
 * evaluators are shared mutable state: until they are assigned, eval drops scripts and every fetch
 * reports its fallback value.
 */
package com.welrador.forknewbeta

import kotlin.math.max
import org.json.JSONObject

/**
 * Мост к плееру forkPlayer (vPlayer / maJor).
 */
object ForkExoJsBridge {
    /**
     * Volatile, so a value assigned on one thread is seen by callers on other threads; while this
     * is null, eval silently discards every script.
     */
    @Volatile
    var evalJs: ((String) -> Unit)? = null

    /**
     * Takes the script and a callback that receives the result text or null; while this is null,
     * evalResult answers every request with null at once.
     */
    @Volatile
    var evalWithResult: ((String, (String?) -> Unit) -> Unit)? = null

    fun eval(js: String) {
        evalJs?.invoke(js)
    }

    fun evalResult(js: String, callback: (String?) -> Unit) {
        // Read once into a local so a concurrent reassignment cannot change the evaluator between
        // the null check and the call.
        val fn = evalWithResult
        if (fn == null) {
            callback(null)
            return
        }
        fn(js, callback)
    }

    /**
     * Switches the page's handler to 'player' and clears vPlayer.stopped, but leaves the loading
     * state and the status bar alone, unlike openPlayer.
     */
    fun prepareNativePlayer() {
        eval(
            """
            try{
              if(typeof maJor!=='undefined'&&maJor.setHandler)maJor.setHandler('player');
              if(typeof vPlayer!=='undefined')vPlayer.stopped=0;
            }catch(e){console.log(e);}
            """.trimIndent()
        )
    }

    /**
     * Does the same steps as prepareNativePlayer, then sets iptv_succed, turns the loading
     * indicator off and hides the status bar.
     */
    fun openPlayer() {
        eval(
            """
            try{
              if(typeof maJor!=='undefined'&&maJor.setHandler)maJor.setHandler('player');
              if(typeof vPlayer!=='undefined'){
                vPlayer.stopped=0;
                vPlayer.iptv_succed=1;
                if(vPlayer.setLoading)vPlayer.setLoading('off',1);
              }
              if(typeof maJor!=='undefined'&&maJor.statusbar)maJor.statusbar('off');
            }catch(e){console.log(e);}
            """.trimIndent()
        )
    }

    /**
     * Builds one script that first tags the current element with ident, then stores the resume
     * position, and only then calls stopMedia and hides the status bar.
     */
    fun closePlayer(positionSec: Int, durationSec: Int, ident: String?) {
        // Длительность меньше 150 с поднимается до 150 (или до позиции + 60); без данных — 0
        val dur = when {
            durationSec >= 150 -> durationSec
            durationSec > 0 -> max(durationSec, 150)
            positionSec > 2 -> max(positionSec + 60, 150)
            else -> 0
        }
        val script = buildString {
            append("try{if(typeof vPlayer!=='undefined'){")
            // JSONObject.quote yields a quoted, escaped string literal, so quotes or backslashes
            // in ident cannot break the script.
            if (!ident.isNullOrBlank()) {
                append("if(vPlayer.playElement)vPlayer.playElement.ident=")
                append(JSONObject.quote(ident))
                append(';')
            }
            // Positions of 2 seconds or less count as not started: nothing is saved, and only
            // stopMedia and the status bar call run.
            if (positionSec > 2 && dur > 0) {
                append("vPlayer.curTime=").append(positionSec).append(';')
                append("vPlayer.totalTime=").append(dur).append(';')
                append("if(vPlayer.SaveTime)vPlayer.SaveTime('native',")
                    .append(positionSec).append(',').append(dur).append(");")
            }
            append("vPlayer.stopMedia();if(typeof maJor!=='undefined'&&maJor.statusbar)maJor.statusbar('off');")
            append("}}catch(e){console.log(e);}")
        }
        eval(script)
    }

    fun saveTime(positionSec: Int, durationSec: Int) {
        // Uses the same threshold as closePlayer, but durationSec is passed through as given
        // rather than raised to 150.
        if (positionSec <= 2 || durationSec <= 0) return
        eval(
            "try{if(typeof vPlayer!=='undefined'&&vPlayer.SaveTime)" +
                "vPlayer.SaveTime('native',$positionSec,$durationSec);}catch(e){console.log(e);}"
        )
    }

    fun setPlayIdent(ident: String) {
        // Unlike the other scripts this one tests vPlayer directly rather than with typeof, so an
        // undefined vPlayer throws and the empty catch swallows the error.
        if (ident.isBlank()) return
        eval(
            "try{if(vPlayer&&vPlayer.playElement)vPlayer.playElement.ident=" +
                "${JSONObject.quote(ident)};}catch(e){}"
        )
    }

    fun setPlaybackMode(mode: Int) {
        // Clamps into 1..4, the same range fetchPlaybackMode reads back; for example 0 becomes 1
        // and 7 becomes 4.
        val safe = mode.coerceIn(1, 4)
        eval("try{maJor.params.set('next',$safe);}catch(e){}")
    }

    /**
     * The handler name is quoted as a string literal, and a blank name sends nothing.
     */
    fun setHandler(handler: String) {
        if (handler.isBlank()) return
        eval(
            "try{if(typeof maJor!=='undefined'&&maJor.setHandler)" +
                "maJor.setHandler(${JSONObject.quote(handler)});}catch(e){}"
        )
    }

    /**
     * Emits the same call as playPrevNext(-1); playNext below matches playPrevNext(1).
     */
    fun playPrev() {
        eval(
            "try{if(typeof vPlayer!=='undefined'&&vPlayer.playPrevNext)" +
                "vPlayer.playPrevNext(-1);}catch(e){console.log(e);}"
        )
    }

    fun playNext() {
        eval(
            "try{if(typeof vPlayer!=='undefined'&&vPlayer.playPrevNext)" +
                "vPlayer.playPrevNext(1);}catch(e){console.log(e);}"
        )
    }

    /**
     * The mode is clamped twice, once inside the script and again in Kotlin. A null, non-numeric
     * or out-of-range result therefore still reaches callback as a value from 1 to 4, with 1 as
     * the default.
     */
    fun fetchPlaybackMode(callback: (Int) -> Unit) {
        evalResult(
            "(function(){\n" +
                "  try{\n" +
                "    if(typeof maJor==='undefined'||!maJor.params) return 1;\n" +
                "    var m=parseInt(maJor.params.get('next'),10)||1;\n" +
                "    if(m<1) m=1;\n" +
                "    if(m>4) m=4;\n" +
                "    return m;\n" +
                "  }catch(e){return 1;}\n" +
                "})()"
        ) { raw ->
            val mode = raw?.trim()?.toIntOrNull()?.coerceIn(1, 4) ?: 1
            callback(mode)
        }
    }

    /**
     * Returns null to callback unless gP('is_iptv') is above 2 and a play element exists. Current
     * programme fields come first from pe.epgnow, then fEpg.parse overwrites them when a schedule
     * is found under the channel's code. epg_start_sec is now minus the elapsed seconds: now 1000
     * and curTime 300 give 700. The next programme is read after the first matching label in the
     * tag-stripped description, and its title runs to the end of the text. In Kotlin, ${'$'} emits
     * a literal dollar sign, which anchors that regex at the end.
     */
    internal fun fetchIptvEpg(callback: (ForkExoIptv.EpgInfo?) -> Unit) {
        evalResult(
            """
            (function(){
              try{
                if(typeof gP!=='function'||gP('is_iptv')<=2) return null;
                var pe=(typeof vPlayer!=='undefined')?vPlayer.playElement:null;
                if(!pe) return null;
                var now=(typeof T!=='undefined'&&T.timestamp)?T.timestamp:Math.floor(Date.now()/1000);
                if(typeof fEpg!=='undefined'&&fEpg.inPlayer) fEpg.inPlayer(now);
                var res={
                  is_iptv:1,
                  channel_title:String(gV(pe,'title')||'').replace(/<[^>]+>/g,'').trim(),
                  is_arc:(typeof vPlayer!=='undefined'&&vPlayer.is_arc)?1:0,
                  catchup:gV(pe,'catchup')||'',
                  catchup_source:gV(pe,'catchup_source')||'',
                  catchup_days:parseInt(gV(pe,'catchup_days'),10)||0,
                  source_url:gV(pe,'source_url')||gV(pe,'stream_url')||'',
                  arc_cur_time:parseInt(gV(pe,'arcCurTime'),10)||0
                };
                if(pe.epgnow){
                  res.epgnow={
                    title:pe.epgnow.title||'',
                    curTime:pe.epgnow.curTime||0,
                    totalTime:pe.epgnow.totalTime||0,
                    cur:pe.epgnow.cur||0,
                    time:pe.epgnow.time||'',
                    detail:pe.epgnow.detail||''
                  };
                  res.epg_start_sec=now-(pe.epgnow.curTime||0);
                  res.epg_current_title=pe.epgnow.title||'';
                  res.epg_current_detail=pe.epgnow.detail||'';
                }
                if(typeof fEpg!=='undefined'&&fEpg.primaryCode&&fEpg.parse){
                  var code=fEpg.primaryCode(pe)||gV(pe,'epgcode')||'';
                  var se=(fEpg.epg_ch_full&&fEpg.epg_ch_full[code])?fEpg.epg_ch_full[code]:((fEpg.epg_ch&&fEpg.epg_ch[code])?fEpg.epg_ch[code]:null);
                  if(se){
                    var epG=fEpg.parse({
                      epg:se,
                      tvgshift:(parseInt(gV(pe,'tvg-shift'),10)||0)*3600,
                      timestamp:now,
                      from:(fEpg.epg_time||now)-600,
                      limit:2,
                      player:1
                    });
                    if(epG&&epG.epgnow){
                      res.epg_start_sec=now-(epG.epgnow.curTime||0);
                      res.epg_current_title=epG.epgnow.title||'';
                      res.epg_current_detail=epG.epgnow.detail||'';
                    }
                    if(epG&&epG.epgDesc){
                      var plain=String(epG.epgDesc).replace(/<[^>]+>/g,' ').replace(/&nbsp;/g,' ').replace(/\s+/g,' ').trim();
                      var nextM=plain.match(/(?:Next:|Далее:|Далі:|Далей:)\s*(\d{1,2}:\d{2})\s+(.+)${'$'}/i);
                      if(nextM){
                        res.epg_next_time=nextM[1];
                        res.epg_next_title=nextM[2].trim();
                      }
                    }
                  }
                }
                var ef=document.getElementById('epg_full');
                if(ef) res.epg_desc_html=ef.innerHTML||'';
                var et=document.getElementById('epgTitle');
                if(et) res.epg_title_html=et.innerHTML||'';
                return res;
              }catch(e){return null;}
            })()
            """.trimIndent()
        ) { raw ->
            val json = parseEvalJsonObject(raw)
            // parseEpgInfo receives null when the script returned null, threw, or returned
            // something that is not a JSON object.
            callback(ForkExoIptv.parseEpgInfo(json))
        }
    }

    /**
     * The current index comes from getSelect, then from pe.index, then from channelIndex, and
     * otherwise defaults to 0. has_prev and has_next report whether any entry before or after that
     * index has a stream_url that is_img does not flag as an image. The scan skips non-playable
     * entries: at index 3 with only entry 1 playable below it, has_prev is still true.
     */
    fun fetchEpisodeNav(channelIndex: Int? = null, callback: (Boolean, Boolean) -> Unit) {
        // Negative or missing indexes become the literal null, so the script skips its forcedIdx
        // fallback.
        val idxLiteral = channelIndex?.takeIf { it >= 0 }?.toString() ?: "null"
        val script = buildString {
            append("(function(forcedIdx){\n")
            append("  try{\n")
            append("    var pe=(typeof vPlayer!=='undefined'&&vPlayer.playElement)?vPlayer.playElement:null;\n")
            append("    if(!pe) return {has_prev:0,has_next:0};\n")
            append("    var hasPrev=0,hasNext=0,page=(typeof gP==='function')?gP():null;\n")
            append("    var curIdx=-1;\n")
            append("    if(typeof getSelect==='function') curIdx=parseInt(getSelect(),10);\n")
            append("    if(isNaN(curIdx)||curIdx<0) curIdx=parseInt(pe[\"index\"],10);\n")
            append("    if((isNaN(curIdx)||curIdx<0)&&forcedIdx!=null&&!isNaN(parseInt(forcedIdx,10))) ")
            append("curIdx=parseInt(forcedIdx,10);\n")
            append("    if(isNaN(curIdx)) curIdx=0;\n")
            append("    if(page&&page.channels&&page.channels.length){\n")
            append("      for(var p=curIdx-1;p>=0;p--){\n")
            append("        var chp=page.channels[p];\n")
            append("        if(chp&&typeof gV==='function'&&gV(chp,\"stream_url\")&&")
            append("(!is_img||!is_img(chp[\"stream_url\"]))) { hasPrev=1; break; }\n")
            append("      }\n")
            append("      for(var n=curIdx+1;n<page.channels.length;n++){\n")
            append("        var chn=page.channels[n];\n")
            append("        if(chn&&typeof gV==='function'&&gV(chn,\"stream_url\")&&")
            append("(!is_img||!is_img(chn[\"stream_url\"]))) { hasNext=1; break; }\n")
            append("      }\n")
            append("    }\n")
            append("    return {has_prev:hasPrev,has_next:hasNext};\n")
            append("  }catch(e){return {has_prev:0,has_next:0};}\n")
            append("})(")
            append(idxLiteral)
            append(")\n")
        }
        evalResult(script.trimIndent()) { raw ->
            val json = parseEvalJsonObject(raw)
            // A missing result or a missing field counts as 0, so both directions report false
            // when nothing could be read.
            callback(
                (json?.optInt("has_prev", 0) ?: 0) != 0,
                (json?.optInt("has_next", 0) ?: 0) != 0
            )
        }
    }

    /**
     * delta goes into the script unchanged, so the caller chooses both the step size and its sign.
     */
    fun playPrevNext(delta: Int) {
        eval(
            "try{if(typeof vPlayer!=='undefined'&&vPlayer.playPrevNext)" +
                "vPlayer.playPrevNext($delta);}catch(e){console.log(e);}"
        )
    }

    fun fetchPlaylist(callback: (List<ForkExoPlaylistPicker.Item>) -> Unit) {
        // The same sources as fetchEpisodeNav: the page's channel list, gV and getSelect. Only
        // playable entries (a stream_url that is not an image) are listed, each with its own index.
        val script = buildString {
            append("(function(){\n")
            append("  try{\n")
            append("    var pe=(typeof vPlayer!=='undefined'&&vPlayer.playElement)?vPlayer.playElement:null;\n")
            append("    var page=(typeof gP==='function')?gP():null,items=[];\n")
            append("    if(!page||!page.channels||typeof gV!=='function') return {items:items};\n")
            append("    var curIdx=-1;\n")
            append("    if(typeof getSelect==='function') curIdx=parseInt(getSelect(),10);\n")
            // Unlike fetchEpisodeNav, there is no forced index and no default of 0 here; if
            // neither source gives an index, no item is marked current.
            append("    if((isNaN(curIdx)||curIdx<0)&&pe) curIdx=parseInt(pe[\"index\"],10);\n")
            append("    for(var i=0;i<page.channels.length;i++){\n")
            append("      var ch=page.channels[i];\n")
            append("      if(!ch||!gV(ch,\"stream_url\")||(is_img&&is_img(ch[\"stream_url\"]))) continue;\n")
            append("      items.push({title:String(gV(ch,\"title\")||'').replace(/<[^>]+>/g,'').trim(),")
            append("index:i,progress:parseInt(gV(ch,\"progress\"),10)||0,current:i===curIdx?1:0});\n")
            append("    }\n")
            append("    return {items:items};\n")
            append("  }catch(e){return {items:[]};}\n")
            append("})()\n")
        }
        evalResult(script) { raw ->
            val array = parseEvalJsonObject(raw)?.optJSONArray("items")
            // Array entries that are not objects are dropped. Missing fields fall back to
            // optString and optInt defaults, which give an empty title and index 0.
            val items = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                array?.optJSONObject(i)?.let {
                    ForkExoPlaylistPicker.Item(
                        it.optString("title"),
                        it.optInt("index"),
                        it.optInt("progress"),
                        it.optInt("current") != 0,
                    )
                }
            }
            callback(items)
        }
    }

    /**
     * The ident is passed as a quoted literal or as null, and getSaveTime receives the play
     * element, 1 and that ident. A non-numeric or negative result reaches callback as 0.
     */
    fun fetchSavedTimeSec(forcedIdent: String? = null, callback: (Long) -> Unit) {
        val identArg = forcedIdent?.trim()?.takeIf { it.isNotEmpty() }?.let { JSONObject.quote(it) } ?: "null"
        evalResult(
            """
            (function(forcedIdent){
              try{
                if(typeof vPlayer==='undefined'||!vPlayer.getSaveTime) return 0;
                var pe=vPlayer.playElement;
                var id=forcedIdent||null;
                if(typeof id==="number") id=String(id);
                return parseInt(vPlayer.getSaveTime(pe,1,id),10)||0;
              }catch(e){return 0;}
            })($identArg)
            """.trimIndent()
        ) { raw ->
            val sec = raw?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            callback(sec)
        }
    }

    /**
     * Accepts either raw object text such as {"a":1} or a JSON string whose content is object
     * text, such as "{\"a\":1}". Any other input gives null.
     */
    private fun parseEvalJsonObject(raw: String?): JSONObject? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        // The literal text null is treated like blank input.
        if (trimmed == "null") return null
        return try {
            when {
                trimmed.startsWith("{") -> JSONObject(trimmed)
                trimmed.startsWith("\"") && trimmed.endsWith("\"") -> {
                    // Placing the quoted text as the value of key v lets JSONObject do the
                    // unescaping; the result is parsed only if it starts with an object brace.
                    val inner = JSONObject("{\"v\":$trimmed}").getString("v")
                    if (inner.startsWith("{")) JSONObject(inner) else null
                }
                else -> null
            }
        } catch (_: Exception) {
            // Malformed JSON in either branch ends up here and yields null instead of propagating.
            null
        }
    }
}
