// Cloud code of the local Parse backend: holds the app's cloud functions and triggers.
// A stand-in for the app's own server logic, written from what the app (api/parse/CloudCode and the
// Parse*Api classes) calls and reads. Outgoing SMS cannot be sent from here: each message is kept
// as a JSON line in the file named by SMS_OUTBOX (default: sms-outbox.jsonl beside this folder) and
// logged, and a number the provider could not use fails as the provider would.
const fs = require('fs');
const path = require('path');

const MASTER = { useMasterKey: true };
const SMS_OUTBOX = process.env.SMS_OUTBOX || path.join(__dirname, '..', 'sms-outbox.jsonl');
const SPRAY = 0; // Room.roomType of a spray (ParseRoom.RoomType ordinal)

// The SMS provider's error codes the app tells apart (ParseConstants).
const SMS_INVALID_TO_NUMBER = 21211;

// Conversation starters stored as DictStarter rows when the class holds none.
const STARTERS = [
  'Hi! What brings you around here?',
  'What are you up to today?',
  'Any good places nearby you would recommend?',
  'What music are you listening to lately?',
  'Seen any good films recently?',
  'Coffee or tea?',
  'What is the best thing that happened to you this week?',
  'Where would you travel next if you could?',
];

function requireUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A signed-in user is required.');
  }
  return request.user;
}

// The provider takes numbers in international form; spaces, dashes, dots and brackets are dropped.
function normalizeNumber(number) {
  const digits = String(number == null ? '' : number).replace(/[\s\-.()]/g, '');
  return /^\+[1-9]\d{6,14}$/.test(digits) ? digits : null;
}

// Keeps the message it would send; throws the provider's error (as JSON, read by the app) when the
// number cannot be used.
function sendSms(to, body) {
  const number = normalizeNumber(to);
  if (!number) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, JSON.stringify({
      code: SMS_INVALID_TO_NUMBER,
      message: `The 'To' number ${to} is not a valid phone number.`,
      status: 400,
    }));
  }
  const line = JSON.stringify({ to: number, body, date: new Date().toISOString() });
  fs.appendFileSync(SMS_OUTBOX, line + '\n');
  console.log(`SMS to ${number}: ${body}`);
}

// numberOfFollowing of the follower = users in its "friends" relation; numberOfFollowers of the
// followed = users whose "friends" relation holds it.
async function updateFollowCounts(follower, followed) {
  follower.set('numberOfFollowing', await follower.relation('friends').query().count(MASTER));
  followed.set('numberOfFollowers', await new Parse.Query(Parse.User).equalTo('friends', followed).count(MASTER));
  await follower.save(null, MASTER);
  await followed.save(null, MASTER);
}

async function changeFollowing(request, follow) {
  const user = requireUser(request);
  const target = await new Parse.Query(Parse.User).get(request.params.userId, MASTER);
  if (follow) {
    user.relation('friends').add(target);
  } else {
    user.relation('friends').remove(target);
  }
  await user.save(null, MASTER);
  await updateFollowCounts(user, target);
  return target;
}

Parse.Cloud.define('updateAppInteractionDate', async (request) => {
  const user = requireUser(request);
  user.set('appInteractionDate', new Date());
  await user.save(null, MASTER);
});

Parse.Cloud.define('followUser', (request) => changeFollowing(request, true));

Parse.Cloud.define('unfollowUser', (request) => changeFollowing(request, false));

Parse.Cloud.define('sendCodeText', (request) => {
  sendSms(request.params.phoneNumber, `Your verification code is ${request.params.code}`);
});

// Sends to every usable number; fails with the provider's error of the first unusable one.
Parse.Cloud.define('sendInvitationSMS', (request) => {
  const body = `${request.params.senderName || 'A friend'} has invited you to chat. Install the app to reply!`;
  let failure = null;
  for (const number of request.params.phoneNumbers || []) {
    try {
      sendSms(number, body);
    } catch (e) {
      failure = failure || e;
    }
  }
  if (failure) {
    throw failure;
  }
});

let seeding = null;

async function seedStarters() {
  if (await new Parse.Query('DictStarter').first(MASTER)) {
    return;
  }
  for (const text of STARTERS) {
    await new Parse.Object('DictStarter', { text }).save(null, MASTER);
  }
}

Parse.Cloud.define('getHints', async () => {
  seeding = seeding || seedStarters().finally(() => { seeding = null; });
  await seeding;
  return new Parse.Query('DictStarter').ascending('createdAt').limit(1000).find(MASTER);
});

// The user joins the spray: kept in "peopleJoined", counted in "numberOfPeopleJoined".
Parse.Cloud.define('markRoomAsLiked', async (request) => {
  const user = requireUser(request);
  const room = await new Parse.Query('Room').get(request.params.roomId, MASTER);
  room.addUnique('peopleJoined', Parse.User.createWithoutData(user.id));
  room.set('numberOfPeopleJoined', room.get('peopleJoined').length);
  await room.save(null, MASTER);
  return room.get('numberOfPeopleJoined');
});

// The app sends messages without a send date: the server stamps each new one as it arrives, and
// the app orders and polls messages by it.
Parse.Cloud.beforeSave('Message', (request) => {
  if (!request.original && !request.object.get('sendDate')) {
    request.object.set('sendDate', new Date());
  }
});

// A new message becomes its room's last message ("message"), the one before it moves to
// "lastMessage2", and the first message of a spray is its "sprayMessage". Room lists only show
// rooms that have a "message".
Parse.Cloud.afterSave('Message', async (request) => {
  const message = request.object;
  if (request.original || !message.get('room')) {
    return;
  }
  const room = await new Parse.Query('Room').get(message.get('room').id, MASTER);
  const previous = room.get('message');
  if (previous && previous.id !== message.id) {
    room.set('lastMessage2', previous);
  }
  room.set('message', message);
  if (room.get('roomType') === SPRAY && !room.get('sprayMessage')) {
    room.set('sprayMessage', message);
  }
  await room.save(null, MASTER);
});

// A new spray is placed where its sender last was.
Parse.Cloud.beforeSave('Room', async (request) => {
  const room = request.object;
  if (request.original || room.get('roomType') !== SPRAY || room.get('location') || !room.get('sender')) {
    return;
  }
  const sender = await new Parse.Query(Parse.User).get(room.get('sender').id, MASTER);
  if (sender.get('lastLocation')) {
    room.set('location', sender.get('lastLocation'));
  }
});

// The room list queries exclude the user from these relations, and a chat is looked up by its
// members before any room may exist. On PostgreSQL a query on a field the class does not have
// matches nothing, and one on an array it does not have is refused, so the Room class gets these
// fields (relations to users, the members' array) once it exists or is first looked up.
const ROOM_USER_RELATIONS = ['peopleInRangeDeleted', 'peopleInRangeAutodeleted', 'peopleInRangeAutoDeleted', 'peopleAnsweredSpray'];
let roomSchema = null;

async function addRoomFields() {
  const schema = new Parse.Schema('Room');
  const fields = await schema.get().then((room) => room.fields, () => null);
  const missing = ROOM_USER_RELATIONS.filter((name) => !fields || !fields[name]);
  missing.forEach((name) => schema.addRelation(name, '_User'));
  if (!fields || !fields.peopleInRange) {
    schema.addArray('peopleInRange');
  }
  if (!fields) {
    await schema.save();
  } else if (missing.length > 0 || !fields.peopleInRange) {
    await schema.update();
  }
}

function ensureRoomFields() {
  roomSchema = roomSchema || addRoomFields().catch((e) => { roomSchema = null; throw e; });
  return roomSchema;
}

Parse.Cloud.afterSave('Room', () => ensureRoomFields());

Parse.Cloud.beforeFind('Room', () => ensureRoomFields());

// A user's newest location is copied to the user, where the people-nearby query looks.
Parse.Cloud.afterSave('Location', async (request) => {
  const location = request.object;
  if (!location.get('user')) {
    return;
  }
  const user = Parse.User.createWithoutData(location.get('user').id);
  user.set('lastLocation', location);
  if (location.get('coords')) {
    user.set('lastLocationCoords', location.get('coords'));
  }
  await user.save(null, MASTER);
});

// "count" is the number of distinct users sharing the interest.
Parse.Cloud.beforeSave('Interest', (request) => {
  const users = request.object.get('users') || [];
  request.object.set('count', new Set(users.map((user) => user.id)).size);
});
