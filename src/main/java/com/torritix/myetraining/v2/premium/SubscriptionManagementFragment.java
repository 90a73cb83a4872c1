/*
 * Shows the subscription's renewal date, the current user's name and a list of linked email
 * addresses, and forwards the user's actions to the host activity when it implements
 * PremiumController. Button clicks, new emails and delete confirmations become Bundles built by
 * PremiumController.Events.make with an integer code and passed to container.handleEvent.
 * onEmailAdded and onEmailRemoved are the entry points that update the list afterwards. The
 * adapter holds Item rows: email rows, email rows swiped into delete mode, and an add row shown
 * while fewer than two emails are linked and management is allowed. onCreateView must run before
 * onStart, because onStart uses the views and the adapter created there.
 */
package com.torritix.myetraining.v2.premium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.PremiumDialogFactory;
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;
import com.torritix.myetraining.v3.tips.TipManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubscriptionManagementFragment extends Fragment implements
  PremiumDialogFactory.EmailCallbacks,
  View.OnClickListener {

  /**
   * Used only to build the namespaced dialog tag in Tags.
   */
  private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SubscriptionManagementFragment.class);

  private View progressOverlay;

  private View backButton;
  private TextView renewalDateView;
  private TextView renewalLabel;
  private TextView usernameTextView;
  private View purchaseButton;
  private View purchaseButtonContainer;
  private View couponButton;
  private View helpButton;
  private LinkedEmailAdapter adapter;

  /**
   * Stays null when the host activity is not a PremiumController; every use checks for null first,
   * so actions then do nothing.
   */
  private PremiumController container;

  private DateFormat dateFormat;

  public static SubscriptionManagementFragment newInstance() {
    return new SubscriptionManagementFragment();
  }

  /**
   * adapter is null until onCreateView has run, so callbacks that arrive earlier are dropped.
   */
  public void onEmailRemoved(String email) {
    if (adapter != null) {
      adapter.removeItem(email);
    }
  }

  public void onEmailAdded(String email) {
    if (adapter != null) {
      adapter.addItem(email);
    }
  }

  /**
   * Needs onCreateView to have run first, since progressOverlay is assigned there.
   */
  public void showProgress() {
    progressOverlay.setVisibility(View.VISIBLE);
  }

  public void hideProgress() {
    progressOverlay.setVisibility(View.GONE);
  }

  public void setPurchaseButtonEnabled(boolean enabled) {
    purchaseButton.setEnabled(enabled);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof PremiumController) {
      container = (PremiumController) context;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Becomes true if the launching intent asks to open either the purchase or the coupon screen;
    // tip 14 is shown only when neither flag is set.
    boolean showedPurchase = false;
    super.onActivityCreated(savedInstanceState);
    Intent i = getActivity().getIntent();
    if (i != null) {
      showedPurchase = i.getBooleanExtra(PremiumControllerActivity.EXTRA_OPEN_PURCHASE, false);
      if (!showedPurchase) {
        showedPurchase = i.getBooleanExtra(PremiumControllerActivity.EXTRA_OPEN_COUPON, false);
      }
    }
    if (!showedPurchase)
      TipManager.getInstance().showTipWithIndex(14, getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Uses the device's locale date format, and is rebuilt each time the view is created.
    dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
    View view = inflater.inflate(R.layout.v2_fragment_subscription_management, container, false);

    this.progressOverlay = view.findViewById(R.id.progress_overlay);
    couponButton = view.findViewById(R.id.coupon_button);
    backButton = view.findViewById(R.id.back_button);
    helpButton = view.findViewById(R.id.help_button);
    renewalDateView = (TextView) view.findViewById(R.id.renewal_date);
    renewalLabel = (TextView) view.findViewById(R.id.renewal_label);
    purchaseButtonContainer = view.findViewById(R.id.purchase_button_container);
    purchaseButton = view.findViewById(R.id.purchase_button);
    usernameTextView = (TextView) view.findViewById(R.id.username_label);

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.email_recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
    // The adapter is created together with the view, so a recreated view starts with a new, empty
    // adapter until onStart refreshes it.
    recyclerView.setAdapter(adapter = new LinkedEmailAdapter());

    // A swipe is allowed only on plain email rows, and a collapse only on rows already in delete
    // mode, and both only while the controller lets the user manage the subscription.
    SwipeDismissRecyclerViewTouchListener tl = new SwipeDismissRecyclerViewTouchListener(recyclerView, new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
      @Override
      public boolean canDismiss(int position) {
        boolean isEditable = SubscriptionManagementFragment.this.container != null && SubscriptionManagementFragment.this.container.canManageSubscription();
        return isEditable && adapter.getItem(position).type == Item.TYPE_EMAIL;
      }

      @Override
      public boolean canCollapse(int position) {
        boolean isEditable = SubscriptionManagementFragment.this.container != null && SubscriptionManagementFragment.this.container.canManageSubscription();
        return isEditable && adapter.getItem(position).type == Item.TYPE_DELETE;
      }

      @Override
      public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, int leftRight) {
        // Only a swipe reported with leftRight == 0 turns the row into a delete row; any other
        // direction value leaves the row unchanged.
        for (int position : reverseSortedPositions) {
          if (leftRight == 0) {
            adapter.showDeletePosition(position);
          }
        }
      }
    });
    recyclerView.setOnTouchListener(tl);
    recyclerView.addOnScrollListener(tl.makeScrollListener());
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The list is rebuilt from the subscription on every start, so any row left in delete mode
    // goes back to being a plain email row.
    if (adapter != null)
      adapter.refresh();

    if (container != null) {
      // set the renewal date
      Subscription subscription = container.getSubscription();

      if (subscription != null) {
        // A null term date is treated as a lifetime subscription: the label is hidden with
        // INVISIBLE, which keeps its space in the layout, and the lifetime message replaces the
        // date.
        Date termDate = subscription.getTermDate();
        if (termDate != null) {
          renewalLabel.setVisibility(View.VISIBLE);
          renewalDateView.setText(dateFormat.format(termDate));
        } else {
          renewalLabel.setVisibility(View.INVISIBLE);
          renewalDateView.setText(R.string.message_lifetime_subscription);
        }
      }

      User user = container.getCurrentUser();
      if (user != null) {
        String username = user.getUsername();
        usernameTextView.setText(username);
      }
    }
    // The listeners are set again on each start; this fragment handles all four buttons in
    // onClick.
    couponButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    purchaseButton.setOnClickListener(this);
    helpButton.setOnClickListener(this);
  }

  @Override
  public void onEmailInserted(String email) {
    if (container != null) {
      // Sends event code 3 with the new address under Keys.EMAIL; the adapter only changes later,
      // when onEmailAdded is called.
      Bundle data = PremiumController.Events.make(3);
      data.putString(PremiumController.Keys.EMAIL, email);
      container.handleEvent(data);
    }
  }

  private void showEmailPopup() {
    // Any exception thrown while showing the dialog is swallowed, so tapping the add row then does
    // nothing.
    try {
      PremiumDialogFactory.getInstance().newEmailDialogFragment()
        .show(getChildFragmentManager(), Tags.EMAIL_DIALOG);
    } catch (Exception e) {
      // failing to show the dialog is ignored
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Each button maps to a fixed event code: back 0, purchase 1, coupon 2, help 6. Nothing is
    // sent when there is no container.
    switch (id) {
      case R.id.back_button: {
        if (container != null) {
          Bundle data = PremiumController.Events.make(0);
          container.handleEvent(data);
        }
        break;
      }
      case R.id.purchase_button: {
        if (container != null) {
          Bundle data = PremiumController.Events.make(1);
          container.handleEvent(data);
        }
        break;
      }
      case R.id.coupon_button: {
        if (container != null) {
          Bundle data = PremiumController.Events.make(2);
          container.handleEvent(data);
        }
        break;
      }
      case R.id.help_button: {
        if (container != null) {
          Bundle data = PremiumController.Events.make(6);
          container.handleEvent(data);
        }
        break;
      }
      default:
        break;
    }
  }

  private static class Tags {
    /**
     * Prefixed through KEY_CREATOR so the fragment tag is specific to this class.
     */
    static final String
      EMAIL_DIALOG = KEY_CREATOR.tag("EMAIL_DIALOG");
  }

  private class LinkedEmailAdapter extends RecyclerView.Adapter<LinkedEmailHolder> {
    private final List<Item> items = new ArrayList<>();

    /**
     * Example: with one linked email and management allowed, the list becomes [email, add]. With
     * two emails there is no add row. With a null email list the list stays empty and no add row
     * appears.
     */
    void refresh() {
      this.items.clear();
      Subscription subscription;
      if (container != null && (subscription = container.getSubscription()) != null) {
        List<String> linkedEmails = subscription.getLinkedEmails();
        if (linkedEmails != null) {
          for (String linkedEmail : linkedEmails) {
            Item item = Item.newEmail(linkedEmail);
            items.add(item);
          }
          if (linkedEmails.size() < 2) {
            boolean isEditable = SubscriptionManagementFragment.this.container != null && SubscriptionManagementFragment.this.container.canManageSubscription();
            if (isEditable) {
              Item item = Item.newAddButton();
              items.add(item);
            }
          }
        }
      }
    }

    Item getItem(int position) {
      return items.get(position);
    }

    /**
     * Changing the type in place makes getItemViewType report TYPE_DELETE, so the row is rebound
     * with the delete layout.
     */
    void showDeletePosition(int position) {
      Item item = items.get(position);
      item.type = Item.TYPE_DELETE;
      notifyDataSetChanged();
    }

    /**
     * Removes the first row whose email equals the argument; a null email matches nothing. The add
     * row is then appended whenever the subscription, not the row list, reports exactly one email.
     */
    void removeItem(String email) {
      int position = -1;
      Item item;
      for (int i = 0; i < items.size() && position < 0; i++) {
        item = items.get(i);
        if (email != null && email.equals(item.email)) {
          position = i;
        }
      }
      if (position >= 0)
        items.remove(position);
      // if they've removed a value and now have "1" value, then we're going to show an add button
      if (container != null && container.getSubscription() != null) {
        Subscription subscription = container.getSubscription();
        List<String> emails = subscription.getLinkedEmails();
        if (emails != null && emails.size() == 1) {
          boolean isEditable = SubscriptionManagementFragment.this.container != null && SubscriptionManagementFragment.this.container.canManageSubscription();
          if (isEditable) {
            Item addButton = Item.newAddButton();
            items.add(addButton);
          }
        }
      }
      notifyDataSetChanged();
    }

    void addItem(String email) {
      Item item;
      item = Item.newEmail(email);
      // Inserts before the last row, which is expected to be the add row. For example, [a, add]
      // has size 2, so the new row goes in at index 1, giving [a, new, add]; an empty list inserts
      // at index 0.
      items.add(Math.max(0, items.size() - 1), item);
      // if they've added a value and now have "2" values, then we're going to remove the add button
      if (container != null && container.getSubscription() != null) {
        Subscription subscription = container.getSubscription();
        List<String> emails = subscription.getLinkedEmails();
        // With two or more emails in the subscription, the last add row found is removed.
        if (emails != null && emails.size() >= 2) {
          Item addButton = null;
          for (Item i : items) {
            if (i.type == Item.TYPE_ADD_BUTTON) {
              addButton = i;
            }
          }
          if (addButton != null)
            items.remove(addButton);
        }
      }
      notifyDataSetChanged();
    }

    @Override
    public LinkedEmailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view;
      // Delete rows use their own tile layout; email rows and the add row share the plain layout.
      if (viewType == Item.TYPE_DELETE) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_linked_email_delete_item, parent, false);
      } else {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_linked_email_item, parent, false);
      }
      return new LinkedEmailHolder(view);
    }

    @Override
    public void onBindViewHolder(LinkedEmailHolder holder, int position) {
      final Item item = items.get(position);
      switch (item.type) {
        case Item.TYPE_ADD_BUTTON: {
          holder.textView.setText(R.string.button_add_email_address);
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showEmailPopup();
            }
          });
          break;
        }
        case Item.TYPE_DELETE: {
          // Holders are recycled, so the click listener is cleared here; otherwise a reused
          // add-row view could still open the email dialog.
          holder.itemView.setOnClickListener(null);
          holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (container != null) {
                // Sends event code 4 with this row's email; the row stays in delete mode until
                // onEmailRemoved removes it.
                Bundle data = PremiumController.Events.make(4);
                data.putString(PremiumController.Keys.EMAIL, item.email);
                container.handleEvent(data);
              }
            }
          });
          holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Cancelling turns the row back into an email row, and the rebind switches it back
              // to the plain layout.
              item.type = Item.TYPE_EMAIL;
              notifyDataSetChanged();
            }
          });
          break;
        }
        case Item.TYPE_EMAIL: {
          holder.itemView.setOnClickListener(null);
          holder.textView.setText(item.email);
        }
      }
      // The divider is hidden only on the last row; with three rows, positions 0 and 1 show it and
      // position 2 does not.
      if (position < items.size() - 1) {
        holder.divider.setVisibility(View.VISIBLE);
      } else {
        holder.divider.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
      return items.get(position).type;
    }

  }

  private static class LinkedEmailHolder extends RecyclerView.ViewHolder {

    /**
     * findViewById yields null for any id that the inflated layout lacks. Binding uses textView
     * for email and add rows, and the two buttons only for delete rows.
     */
    TextView textView;
    View deleteButton;
    View cancelButton;
    View divider;

    public LinkedEmailHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.text_view);
      deleteButton = itemView.findViewById(R.id.delete_button);
      cancelButton = itemView.findViewById(R.id.cancel_button);
      divider = itemView.findViewById(R.id.divider);
    }
  }


  private static class Item {

    /**
     * These values also serve as the RecyclerView view types returned by getItemViewType.
     */
    static final int TYPE_EMAIL = 0, TYPE_DELETE = 1, TYPE_ADD_BUTTON = 2;
    private int type;
    private String email;

    /**
     * The add row has no email, so the email match in removeItem never selects it.
     */
    static Item newAddButton() {
      Item i = new Item();
      i.type = TYPE_ADD_BUTTON;
      return i;
    }

    static Item newEmail(String e) {
      Item item = new Item();
      item.type = TYPE_EMAIL;
      item.email = e;
      return item;
    }
  }

}
