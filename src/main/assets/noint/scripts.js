// The chat page without internet. The app calls the functions below; the buttons call the app
// (Android), which stores what is sent until the friend is connected.
var targets = [];

// list: "alias-hash-instanceName" for each chosen friend, comma separated
function setTargets(list) {
    targets = list === "" ? [] : list.split(",").map(function (target) {
        return target.split("-").slice(0, -2).join("-");
    });
    document.getElementById("targets").textContent = targets.join(", ");
}

// username is empty for a message this device sent; timestamp is in seconds, or null
function displayMessage(username, message, isSecret, timestamp) {
    var line = document.createElement("p");
    line.textContent = (timestamp ? new Date(timestamp * 1000).toLocaleString() + " " : "")
        + (username === "" ? "Me" : username) + ": " + message;
    document.getElementById("messages").appendChild(line);
}

function clearChatMessages() {
    document.getElementById("messages").textContent = "";
}

function updateProgressMeter(description, total, sent, segmentSize, duration) {
    document.getElementById("progress").textContent = total > 0 ? description + " " + sent + "/" + total : description;
}

function send() {
    var input = document.getElementById("message");
    if (input.value === "" || targets.length === 0)
        return;
    targets.forEach(function (alias) {
        Android.prepareMessage("", alias, input.value);
    });
    displayMessage("", input.value, false, null);
    input.value = "";
}

// The app sends a chosen file to one friend
function attach() {
    if (targets.length > 0)
        Android.sendFile("", targets[0]);
}
