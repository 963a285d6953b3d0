smx.postMessage("page ready");
