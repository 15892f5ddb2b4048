console.log("client loaded");
